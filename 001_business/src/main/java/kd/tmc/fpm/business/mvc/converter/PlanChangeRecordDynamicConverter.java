/*
 * Turns a PlanChangeRecord back into a DynamicObject for saving, the reverse of
 * PlanChangeRecordConverter. convert first packs the change reports, adjustment amount info and
 * record id into a ListPlanChangeReport and lets ConverterUtils build the bill with its entries.
 * fillHead then writes the header onto that same object, loading the referenced base data records
 * by id. getVoucherMan picks the creator, and may use the current request user for unsubmitted
 * bills.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.model.report.ListPlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;

public class PlanChangeRecordDynamicConverter implements IConverter<DynamicObject, PlanChangeRecord> {

    @Override
    public DynamicObject convert(PlanChangeRecord planChangeRecord) {
        List<PlanChangeReport> changeReportList = planChangeRecord.getChangeReportList();
        ListPlanChangeReport listPlanChangeReport = ListPlanChangeReport.builder()
                .reportList(changeReportList)
                .adjustAmtInfoList(planChangeRecord.getAdjustAmtInfoList())
                .recordId(planChangeRecord.getId())
                .build();
        // Entries are built first, and fillHead then overwrites or adds header fields on the
        // returned object.
        DynamicObject dynamicObject = ConverterUtils.convert(DynamicObject.class, listPlanChangeReport);
        fillHead(dynamicObject, planChangeRecord);
        return dynamicObject;
    }

    private void fillHead(DynamicObject dynamicObject, PlanChangeRecord planChangeRecord) {
        dynamicObject.set("billno", planChangeRecord.getNumber());
        Long systemId = planChangeRecord.getSystemId();
        DynamicObject bodySys = TmcDataServiceHelper.loadSingle(systemId, "fpm_bodysysmanage");
        dynamicObject.set("bodysys", bodySys);
        // Report org and report period are both fpm_member records, so they are loaded in one
        // call. The set removes the duplicate when both ids are equal, which keeps the toMap below
        // free of duplicate keys.
        Set<Long> memberIdSet = new HashSet<>(4);
        Long reportOrg = planChangeRecord.getReportOrg();
        Long reportPeriod = planChangeRecord.getReportPeriod();
        memberIdSet.add(reportOrg);
        memberIdSet.add(reportPeriod);
        DynamicObject[] memberArr = TmcDataServiceHelper.load(memberIdSet.toArray(), MetadataServiceHelper.getDataEntityType("fpm_member"));
        Map<Object, DynamicObject> memberDyMap = Arrays.stream(memberArr)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        dynamicObject.set("reportorg", memberDyMap.get(reportOrg));
        dynamicObject.set("reportperiod", memberDyMap.get(reportPeriod));
        DynamicObject reportType = TmcDataServiceHelper.loadSingle(planChangeRecord.getReportType(), "fpm_orgreporttype");
        dynamicObject.set("reporttype", reportType);
        dynamicObject.set("adjusttype", planChangeRecord.getAdjustType().getNumber());
        dynamicObject.set("applydate", planChangeRecord.getApplyDate());
        dynamicObject.set("creator", getVoucherMan(planChangeRecord));
        // A null or empty status is saved as STAGE, which matches how getVoucherMan treats a
        // missing status.
        dynamicObject.set("billstatus", EmptyUtil.isEmpty(planChangeRecord.getStatus()) ?
                BillStatus.STAGE.getNumber() : planChangeRecord.getStatus().getNumber());
        // Ids are joined with commas, e.g. [101, 102] becomes "101,102", the form
        // PlanChangeRecordConverter splits when reading. An empty list gives an empty string.
        dynamicObject.set("originalreportids", planChangeRecord.getOriginalReportIdList().stream().map(String::valueOf).collect(Collectors.joining(",")));
        dynamicObject.set("adjustreason", planChangeRecord.getAdjustReason());
        dynamicObject.set("mainreportid", planChangeRecord.getMainReportId());
        dynamicObject.set("pagedimensiontype1", planChangeRecord.getPageDimensionType1());
        dynamicObject.set("pagedimensiontype2", planChangeRecord.getPageDimensionType2());
        dynamicObject.set("amountunit", planChangeRecord.getAmountUnit().getNumber());
    }

    /**
     * 编制人
     *
     * @param planChangeRecord
     */
    private Object getVoucherMan(PlanChangeRecord planChangeRecord) {
        // For any status other than null or STAGE, the stored creator is returned as is, even if
        // empty. For a STAGE or missing status, an empty creator falls back to the current user.
        // For example, a STAGE record with no creator gets the current user's id, and an
        // AUDIT-like status keeps its original creator.
        BillStatus status = planChangeRecord.getStatus();
        if (Objects.nonNull(status) && status != BillStatus.STAGE) {
            return planChangeRecord.getCreatorId();
        }
        return EmptyUtil.isEmpty(planChangeRecord.getCreatorId()) ?
                RequestContext.get().getCurrUserId() : planChangeRecord.getCreatorId();
    }
}
