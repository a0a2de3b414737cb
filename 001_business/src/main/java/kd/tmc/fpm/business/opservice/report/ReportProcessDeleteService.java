/*
 * Deletes report compilations together with other saved reports tied to them, and detaches income
 * and expense collect bills that pointed at them. For each selected row, process reloads the full
 * report and collects its bill number plus the bill numbers that three lookups return:
 * parent-level, sub-level and same-level saved reports for the same organization and earliest
 * period. It also queries collect bills whose entries reference the report. After the loop, every
 * collected bill number is deleted in one call. Batched SQL then removes the collect-relate rows
 * of the referenced reports and resets those collect bills to not applied.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.InoutCollectApplyStatusEnum;

/**
 * 报表编制删除业务操作
 */
public class ReportProcessDeleteService extends AbstractTmcBizOppService {

    /**
     * The single parameter is a report id, so each batch row binds one id of a report that a
     * collect bill referenced.
     */
    private static final String DEL_COLLECT_RELATE_REPORT_SQL = "delete t_fpm_collectrelatereport where frelateplanreportid = ?";
    /**
     * The first parameter is the new apply status code and the second is the collect bill id,
     * matching the two-element rows built in process.
     */
    private static final String UPDATE_IN_OUT_COLLECT_SQL = "update t_fpm_inoutcollect set fapplystatus = ? where fid = ?";

    @Override
    public List<String> getSelector() {
        // Adds billno and billstatus to the fields loaded for the operation, so process can read
        // billno from each row.
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }
    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // 待删除单号集合
        Set<String> delBillNoSet = new HashSet<>(8);
        // Ids of selected reports that at least one collect bill references; only these have their
        // collect-relate rows removed.
        Set<Long> delCollectRelateReportIdSet = new HashSet<>(8);
        // Ids of the collect bills that reference a selected report; the set keeps one entry when
        // a collect bill references several selected reports.
        Set<Long> updateInOutCollectIdSet = new HashSet<>(8);

        for (DynamicObject row : dynamicObjects) {
            // The operation row carries only the selector fields, so the full report is reloaded
            // to give the lookups bodysys, the templates, reportorg and periodlist.
            DynamicObject reportPlan = TmcDataServiceHelper.loadSingle(row.getPkValue(), "fpm_report");
            delBillNoSet.add(row.getString("billno"));
            List<String> saveParentReportBillNos = this.getSaveParentReportBillNo(reportPlan);
            // A lookup returns null when an input is missing or nothing matches, and ofNullable
            // skips it; the set merges bill numbers that more than one lookup returns.
            Optional.ofNullable(saveParentReportBillNos).ifPresent(delBillNoSet::addAll);
            List<String> saveSubReportBillNos = this.getSaveSubReportBillNos(reportPlan);
            Optional.ofNullable(saveSubReportBillNos).ifPresent(delBillNoSet::addAll);
            List<String> saveSameLevelReportBillNos = this.getSavaSameLevelReportBillNos(reportPlan);
            Optional.ofNullable(saveSameLevelReportBillNos).ifPresent(delBillNoSet::addAll);

            // The query matches on the report id, so it can run here in the loop before any row is
            // deleted.
            DynamicObjectCollection inOutColl = this.trackUp(reportPlan);
            if (EmptyUtil.isNoEmpty(inOutColl)) {
                // Only the selected row's own id is recorded, not the related reports found by the
                // lookups, so only its collect-relate rows are removed.
                delCollectRelateReportIdSet.add(row.getLong("id"));
                updateInOutCollectIdSet.addAll(inOutColl.stream().map(inOut -> inOut.getLong("id")).collect(Collectors.toList()));
            }
        }

        // Deletion is by bill number, so the selected reports and all related saved reports go in
        // a single delete call.
        QFilter delFilter = new QFilter("billno","in",delBillNoSet);
        DeleteServiceHelper.delete("fpm_report", new QFilter[]{delFilter});

        // The guard skips the batch when no selected report was referenced by a collect bill.
        if (CollectionUtils.isNotEmpty(delCollectRelateReportIdSet)) {
            List<Object[]> delCollectRelateReportIdList = delCollectRelateReportIdSet.stream().map(id -> new Object[]{id}).collect(Collectors.toList());
            DB.executeBatch(DBRouteConst.TMC, DEL_COLLECT_RELATE_REPORT_SQL, delCollectRelateReportIdList);
        }

        if (CollectionUtils.isNotEmpty(updateInOutCollectIdSet)) {
            // Each row binds the not-applied status code and one collect bill id, in the order of
            // the two placeholders in the UPDATE.
            List<Object[]> updateInOutCollectIdList = updateInOutCollectIdSet.stream().map(id -> new Object[]{InoutCollectApplyStatusEnum.NOT_APPLY.getCode(),id}).collect(Collectors.toList());
            DB.executeBatch(DBRouteConst.TMC, UPDATE_IN_OUT_COLLECT_SQL, updateInOutCollectIdList);
        }
    }


    /**
     * 查询分录中关联了当前报表的收支汇总单
     */
    private DynamicObjectCollection trackUp (DynamicObject reportPlanDy) {
        // Matches collect bills on the entry field entry_relateplanreportid equal to this report's
        // primary key and returns only their id column.
        Object reportId = reportPlanDy.getPkValue();
        return QueryServiceHelper.query("fpm_inoutcollect","id",new QFilter[]{new QFilter("entryentity.entry_relateplanreportid","=",reportId)});
    }

    /**
     * 获取其下级已保存状态报表单据编号
     */
    private List<String> getSaveSubReportBillNos(DynamicObject reportMain) {
        //预算体系
        DynamicObject bodySysDy = reportMain.getDynamicObject("bodysys");
        //报表模板
        DynamicObject templateDy = reportMain.getDynamicObject("templatebak");

        // The sub-level lookup needs both the body system and the template backup; if either is
        // missing it returns null and adds nothing.
        if (Objects.isNull(bodySysDy) || Objects.isNull(templateDy)) {
            return null;
        }

        //报表组织
        Long reportOrgId = reportMain.getLong("reportorg.id");
        // The report organization is resolved as an fpm_member record; if it cannot be loaded, the
        // method returns null.
        DynamicObject reportOrg = TmcDataServiceHelper.loadSingle(reportOrgId, MetadataServiceHelper.getDataEntityType("fpm_member"));
        //当前组织不存在直接返回null
        if (Objects.isNull(reportOrg)) {
            return null;
        }
        //期间成员
        DynamicObjectCollection periodObjColl = reportMain.getDynamicObjectCollection("periodlist");
        // periodlist is a collection of base-data entries, and each entry gives one period member
        // id through fbasedataid.id.
        List<Object> periodObjArr = periodObjColl.stream().map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());
        //期间成员
        DynamicObject[] periodMemberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id", new QFilter[]{new QFilter("id", "in", periodObjArr),
                new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                new QFilter("bodysystem", "=", bodySysDy.getPkValue())});
        // The previous load keeps only ids from the list that are period-dimension members of the
        // same body system, and only their keys are taken here; the next load reads them in full
        // so startdate is available.
        Object[] memIdArr = Arrays.stream(periodMemberIdArr).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] periodMemberArr = TmcDataServiceHelper.load(memIdArr, EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));
        // Picks the member with the earliest startdate. For example, of two members the one whose
        // startdate comes first is used. No members leaves the Optional empty, and the method
        // returns null.
        Optional<DynamicObject> optional = Arrays.stream(periodMemberArr).min(Comparator.comparing(ReportProcessDeleteService::getPeriodCompareDate));
        if (!optional.isPresent()) {
            return null;
        }
        //期间成员
        DynamicObject periodDy = optional.get();
        // Sub-level reports are those whose parent template id equals this report's templateid, in
        // the chosen period and organization, and still in saved status.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "billno",
                new QFilter[]{
                        new QFilter("parenttemplate.id", "=", templateDy.getLong("templateid")),
                        new QFilter("reportperiod", "=", periodDy.getPkValue()),
                        new QFilter("reportorg", "=", reportOrg.getPkValue()),
                        new QFilter("billstatus", "=", ReportProcessStatus.SAVE.getValue())
                });
        // No match returns null rather than an empty list, which process skips.
        if (Objects.isNull(ids) || ids.length < 1) {
            return null;
        }
        return Arrays.stream(ids).map(id -> id.getString("billno")).collect(Collectors.toList());
    }

    /**
     * 获取其上级已保存状态报表单据编号
     */
    private List<String> getSaveParentReportBillNo(DynamicObject reportMain) {
        //预算体系
        DynamicObject bodySysDy = reportMain.getDynamicObject("bodysys");
        //父模板
        DynamicObject parentTemplateDy = reportMain.getDynamicObject("parenttemplate");
        // The parent lookup needs the body system and a parent template; a top-level report
        // without a parent template yields null.
        if (Objects.isNull(bodySysDy) || Objects.isNull(parentTemplateDy)) {
            return null;
        }
        //报表组织
        Long reportOrgId = reportMain.getLong("reportorg.id");
        DynamicObject reportOrg = TmcDataServiceHelper.loadSingle(reportOrgId, MetadataServiceHelper.getDataEntityType("fpm_member"));
        //当前组织不存在直接返回null
        if (Objects.isNull(reportOrg)) {
            return null;
        }
        //期间成员
        DynamicObjectCollection periodObjColl = reportMain.getDynamicObjectCollection("periodlist");
        List<Object> periodObjArr = periodObjColl.stream().map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());
        //期间成员
        DynamicObject[] periodMemberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id", new QFilter[]{new QFilter("id", "in", periodObjArr),
                new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                new QFilter("bodysystem", "=", bodySysDy.getPkValue())});
        Object[] memIdArr = Arrays.stream(periodMemberIdArr).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] periodMemberArr = TmcDataServiceHelper.load(memIdArr, EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));
        Optional<DynamicObject> optional = Arrays.stream(periodMemberArr).min(Comparator.comparing(ReportProcessDeleteService::getPeriodCompareDate));
        if (!optional.isPresent()) {
            return null;
        }
        //期间成员
        DynamicObject periodDy = optional.get();
        // Parent-level reports are those whose own template is this report's parent template, with
        // the same period, organization and saved status.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "billno",
                new QFilter[]{
                        new QFilter("template.id", "=", parentTemplateDy.getLong("id")),
                        new QFilter("reportperiod", "=", periodDy.getPkValue()),
                        new QFilter("reportorg", "=", reportOrg.getPkValue()),
                        new QFilter("billstatus", "=", ReportProcessStatus.SAVE.getValue())
                });
        if (Objects.isNull(ids) || ids.length < 1) {
            return null;
        }
        return Arrays.stream(ids).map(id -> id.getString("billno")).collect(Collectors.toList());
    }

    /**
     * 获取与其同级已保存状态的报表单据编号
     */
    private List<String> getSavaSameLevelReportBillNos(DynamicObject reportMain) {
        //预算体系
        DynamicObject bodySysDy = reportMain.getDynamicObject("bodysys");
        //父模板
        DynamicObject parentTemplateDy = reportMain.getDynamicObject("parenttemplate");
        // Same inputs as the parent lookup. Without a parent template there are no same-level
        // reports to match.
        if (Objects.isNull(bodySysDy) || Objects.isNull(parentTemplateDy)) {
            return null;
        }
        //报表组织
        Long reportOrgId = reportMain.getLong("reportorg.id");
        DynamicObject reportOrg = TmcDataServiceHelper.loadSingle(reportOrgId, MetadataServiceHelper.getDataEntityType("fpm_member"));
        //当前组织不存在直接返回null
        if (Objects.isNull(reportOrg)) {
            return null;
        }
        //期间成员
        DynamicObjectCollection periodObjColl = reportMain.getDynamicObjectCollection("periodlist");
        List<Object> periodObjArr = periodObjColl.stream().map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());
        //期间成员
        DynamicObject[] periodMemberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id", new QFilter[]{new QFilter("id", "in", periodObjArr),
                new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                new QFilter("bodysystem", "=", bodySysDy.getPkValue())});
        Object[] memIdArr = Arrays.stream(periodMemberIdArr).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] periodMemberArr = TmcDataServiceHelper.load(memIdArr, EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));
        Optional<DynamicObject> optional = Arrays.stream(periodMemberArr).min(Comparator.comparing(ReportProcessDeleteService::getPeriodCompareDate));
        if (!optional.isPresent()) {
            return null;
        }
        //期间成员
        DynamicObject periodDy = optional.get();
        // Same-level reports share this report's parent template, period and organization and are
        // in saved status; the conditions are chained with and into one filter array.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "billno",
                new QFilter("parenttemplate", "=", parentTemplateDy.getLong("id"))
                        .and("reportperiod", "=", periodDy.getPkValue())
                        .and("reportorg", "=", reportOrg.getPkValue())
                        .and("billstatus", "=", ReportProcessStatus.SAVE.getValue())
                        .toArray());
        if (Objects.isNull(ids) || ids.length < 1) {
            return null;
        }
        return Arrays.stream(ids).map(id -> id.getString("billno")).collect(Collectors.toList());
    }

    /**
     * Sort key for the min in the three lookups; members are ordered by their startdate.
     */
    private static Date getPeriodCompareDate(DynamicObject dynamicObject){
       return dynamicObject.getDate("startdate");
    }
}
