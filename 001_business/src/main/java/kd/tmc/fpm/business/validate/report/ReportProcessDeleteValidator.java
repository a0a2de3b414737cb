/*
 * Blocks deletion of a report bill unless the bill is in save status and every linked report that
 * the delete would cascade to is also in save status. For each bill it reloads the full report
 * record and runs three lookups: sub reports, parent reports and same-level reports. Each lookup
 * resolves the report organization and the earliest period in the report's period list, then
 * queries other reports of that organization and period that are not in save status. Each hit
 * becomes an error message that lists the blocking bill numbers. The lookups return null rather
 * than an empty list when nothing blocks.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;

import org.apache.commons.collections.CollectionUtils;

/**
 * 删除校验
 * 1、非暂存状态的单据不允许删除，提示：操作失败，单据【%1$s】非暂存状态，不允许删除。
 * 2、本次操作将会联动删除同一编报主体下的主子表关联单据，若关联的子表/主表/同级单据非暂存状态，则提示：
 *   操作失败，本次操作将会联动删除同一编报主体下的主子表关联单据，而单据【%1$s】关联的主表/子表单据【%2$s】非暂存状态，不允许删除。
 */
public class ReportProcessDeleteValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the bill number and status to the loaded fields, because validate reads both before it
     * loads anything else.
     */
    @Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity data : extendedDataEntities) {
            DynamicObject reportProcess = data.getDataEntity();
            String billNo = reportProcess.getString("billno");
            String billStatus = reportProcess.getString("billstatus");
            // A bill that is not in save status gets one message and is skipped, so the
            // linked-report lookups run only for bills that pass this check.
            if (!ReportProcessStatus.SAVE.getValue().equals(billStatus)){
                String errorMsg = String.format(ResManager.loadKDString("操作失败，单据【%1$s】非暂存状态，不允许删除。",
                        "ReportProcessDeleteValidator_0", "tmc-fpm-business", new Object[0]), billNo);
                addErrorMessage(data,  errorMsg);
                continue;
            }
            // The lookups read bodysys, templatebak, parenttemplate, reportorg and periodlist, and
            // none of these is in the selector, so the whole report record is loaded by primary
            // key.
            DynamicObject reportPlan = TmcDataServiceHelper.loadSingle(reportProcess.getPkValue(), "fpm_report");
            List<String> nonSaveSubReportBillNos = getNonSaveSubReportBillNos(reportPlan);
            // The sub-report check ends with continue, so a bill with blocking sub reports gets
            // only this message. The parent and same-level checks below do not skip, so one bill
            // can receive both of their messages.
            if (nonSaveSubReportBillNos != null && nonSaveSubReportBillNos.size() > 0) {
                String nonSaveSubReportBillNoStr = String.join("，", nonSaveSubReportBillNos);
                String errorMsg = String.format(ResManager.loadKDString("操作失败，本次操作将会联动删除同一编报主体下的主子表关联单据，" +
                                "而单据【%1$s】关联的主表/子表单据【%2$s】非暂存状态，不允许删除。", "ReportProcessDeleteValidator_1",
                        "tmc-fpm-business", new Object[0]), billNo, nonSaveSubReportBillNoStr);
                addErrorMessage(data,  errorMsg);
                continue;
            }
            List<String> nonSaveParentReportBillNos = getNonSaveParentReportBillNo(reportPlan);
            if (nonSaveParentReportBillNos != null && nonSaveParentReportBillNos.size() > 0) {
                String nonSaveParentReportBillNoStr = String.join("，", nonSaveParentReportBillNos);
                String errorMsg = String.format(ResManager.loadKDString("操作失败，本次操作将会联动删除同一编报主体下的主子表关联单据，" +
                                "而单据【%1$s】关联的主表/子表单据【%2$s】非暂存状态，不允许删除。", "ReportProcessDeleteValidator_2",
                        "tmc-fpm-business", new Object[0]), billNo, nonSaveParentReportBillNoStr);
                addErrorMessage(data,  errorMsg);
            }
            //同级
            List<String> nonSavaSameLevelReportBillNos = getNonSavaSameLevelReportBillNos(reportPlan);
            if (CollectionUtils.isNotEmpty(nonSavaSameLevelReportBillNos)){
                String errorMsg = String.format(ResManager.loadKDString("操作失败，本次操作将会联动删除同一编报主体下的主子表关联单据，" +
                                "而单据【%1$s】关联的主表/子表单据【%2$s】非暂存状态，不允许删除。", "ReportProcessDeleteValidator_3",
                        "tmc-fpm-business", new Object[0]), billNo, String.join("，", nonSavaSameLevelReportBillNos));
                addErrorMessage(data,  errorMsg);
            }

        }
    }

    /**
     * Finds reports whose parent template is this report's template, taken from templatebak's
     * templateid, for the same report organization and earliest period, that are not in save
     * status. Returns null when the body system or the template backup is missing, the
     * organization member cannot be loaded, no period qualifies, or no report matches.
     */
    private List<String> getNonSaveSubReportBillNos(DynamicObject reportMain){
        DynamicObject bodySysDy = reportMain.getDynamicObject("bodysys");
        DynamicObject templateDy = reportMain.getDynamicObject("templatebak");
        if (Objects.isNull(bodySysDy) || Objects.isNull(templateDy)) {
            return null;
        }
        // The organization is loaded as an fpm_member record so that its primary key can be used
        // in the report query. A missing member ends the lookup with null.
        Long reportOrgId =  reportMain.getLong("reportorg.id");
        DynamicObject reportOrg = TmcDataServiceHelper.loadSingle(reportOrgId, MetadataServiceHelper.getDataEntityType("fpm_member"));
        if (Objects.isNull(reportOrg)){
            return null;
        }

        DynamicObjectCollection periodObjColl = reportMain.getDynamicObjectCollection("periodlist");
        List<Object> periodObjArr = periodObjColl.stream().map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());

        // Narrows the period list to period-type dimension members of this report's body system
        // and fetches only their ids. Ids in periodlist that belong to another system are dropped
        // here.
        DynamicObject[] periodMemberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id", new QFilter[]{
                new QFilter("id", "in", periodObjArr),
                new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                new QFilter("bodysystem", "=", bodySysDy.getPkValue())
        });
        Object[] memIdArr = Arrays.stream(periodMemberIdArr).map(DataEntityBase::getPkValue).toArray();
        // A second load fetches the full period members, because the start date is needed to order
        // them.
        DynamicObject[] periodMemberArr = TmcDataServiceHelper.load(memIdArr, EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));
        // The period with the earliest start is the one used. For example, if the list holds
        // periods P1 and P2 and P1 starts earlier, only reports for P1 are searched.
        Optional<DynamicObject> optional = Arrays.stream(periodMemberArr).min(Comparator.comparing(ReportProcessDeleteValidator::getPeriodCompareDate));
        if (!optional.isPresent()){
            return null;
        }
        DynamicObject periodDy = optional.get();

        // Only the single earliest period is matched, not each period in the list, so a linked
        // report is found only when its reportperiod equals that period.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "billno", new QFilter[]{
                new QFilter("parenttemplate.id", "=", templateDy.getLong("templateid")),
                new QFilter("reportperiod", "=", periodDy.getPkValue()),
                new QFilter("reportorg", "=", reportOrg.getPkValue()),
                new QFilter("billstatus", "<>", ReportProcessStatus.SAVE.getValue())
        });
        if (Objects.isNull(ids) || ids.length < 1) {
            return null;
        }
        return Arrays.stream(ids).map(id -> id.getString("billno")).collect(Collectors.toList());
    }

    /**
     * Finds reports whose own template is this report's parent template, for the same organization
     * and earliest period, that are not in save status. Apart from the template filter it repeats
     * the steps of getNonSaveSubReportBillNos and returns null in the same cases.
     */
    private List<String> getNonSaveParentReportBillNo(DynamicObject reportMain){
        DynamicObject bodySysDy = reportMain.getDynamicObject("bodysys");
        DynamicObject parentTemplateDy = reportMain.getDynamicObject("parenttemplate");
        if (Objects.isNull(bodySysDy) || Objects.isNull(parentTemplateDy)) {
            return null;
        }
        Long reportOrgId =  reportMain.getLong("reportorg.id");
        DynamicObject reportOrg = TmcDataServiceHelper.loadSingle(reportOrgId, MetadataServiceHelper.getDataEntityType("fpm_member"));
        if (Objects.isNull(reportOrg)){
            return null;
        }
        DynamicObjectCollection periodObjColl = reportMain.getDynamicObjectCollection("periodlist");
        List<Object> periodObjArr = periodObjColl.stream().map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());

        DynamicObject[] periodMemberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id", new QFilter[]{
                new QFilter("id", "in", periodObjArr),
                new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                new QFilter("bodysystem", "=", bodySysDy.getPkValue())
        });
        Object[] memIdArr = Arrays.stream(periodMemberIdArr).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] periodMemberArr = TmcDataServiceHelper.load(memIdArr, EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));
        Optional<DynamicObject> optional = Arrays.stream(periodMemberArr).min(Comparator.comparing(ReportProcessDeleteValidator::getPeriodCompareDate));
        if (!optional.isPresent()){
            return null;
        }
        DynamicObject periodDy = optional.get();
        // The parent template's id is compared with the other report's template.id, which is the
        // reverse direction of the sub-report query.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "billno", new QFilter[]{
                new QFilter("template.id", "=", parentTemplateDy.getLong("id")),
                new QFilter("reportperiod", "=", periodDy.getPkValue()),
                new QFilter("reportorg", "=", reportOrg.getPkValue()),
                new QFilter("billstatus", "<>", ReportProcessStatus.SAVE.getValue())
        });
        if (Objects.isNull(ids) || ids.length < 1) {
            return null;
        }
        return Arrays.stream(ids).map(id -> id.getString("billno")).collect(Collectors.toList());
    }

    /**
     * Finds sibling reports: those whose parent template equals this report's parent template, for
     * the same organization and earliest period, and not in save status. It returns null in the
     * same cases as the other two lookups.
     */
    private List<String> getNonSavaSameLevelReportBillNos(DynamicObject reportMain){
        DynamicObject bodySysDy = reportMain.getDynamicObject("bodysys");
        DynamicObject parentTemplateDy = reportMain.getDynamicObject("parenttemplate");
        if (Objects.isNull(bodySysDy) || Objects.isNull(parentTemplateDy)) {
            return null;
        }
        Long reportOrgId =  reportMain.getLong("reportorg.id");
        DynamicObject reportOrg = TmcDataServiceHelper.loadSingle(reportOrgId, MetadataServiceHelper.getDataEntityType("fpm_member"));
        if (Objects.isNull(reportOrg)){
            return null;
        }

        DynamicObjectCollection periodObjColl = reportMain.getDynamicObjectCollection("periodlist");
        List<Object> periodObjArr = periodObjColl.stream().map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());

        DynamicObject[] periodMemberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id", new QFilter[]{
                new QFilter("id", "in", periodObjArr),
                new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                new QFilter("bodysystem", "=", bodySysDy.getPkValue())
        });
        Object[] memIdArr = Arrays.stream(periodMemberIdArr).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] periodMemberArr = TmcDataServiceHelper.load(memIdArr, EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));
        Optional<DynamicObject> optional = Arrays.stream(periodMemberArr).min(Comparator.comparing(ReportProcessDeleteValidator::getPeriodCompareDate));
        if (!optional.isPresent()){
            return null;
        }
        DynamicObject periodDy = optional.get();

        // The parent template is compared on the parenttemplate field itself using the parent
        // template's id, and all four conditions are chained with and into one filter array.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "billno", new QFilter("parenttemplate", "=", parentTemplateDy.getLong("id"))
                .and("reportperiod", "=", periodDy.getPkValue())
                .and("reportorg", "=", reportOrg.getPkValue())
                .and("billstatus", "<>", ReportProcessStatus.SAVE.getValue())
                .toArray());
        if (Objects.isNull(ids) || ids.length < 1) {
            return null;
        }
        return Arrays.stream(ids).map(id -> id.getString("billno")).collect(Collectors.toList());
    }

    /**
     * Sort key used to choose the earliest period: the member's startdate.
     */
    private static Date getPeriodCompareDate(DynamicObject dynamicObject) {
       return dynamicObject.getDate("startdate");
    }

}
