/*
 * Copies an InnerCancelRecord onto a data entity so it can be saved, the reverse of
 * InnerCancelRecordConverter. Header values are set directly as ids or codes. The five dimension
 * and subject multi-select fields are filled by loading every referenced fpm_member row in one
 * call, then giving each field the subset matching its own ids. Detail rows go to entryentity with
 * report numbers fetched in one batch through ReportRepository, and total rows go to totalentry;
 * both are appended to what the entity already holds.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelDetail;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;

public class InnerCancelRecordDynamicConverter {


    /**
     * The record's five id lists, its detail list, its totals list and its amount unit are
     * dereferenced without checks, so none of them may be null.
     */
    public static void convert(InnerCancelRecord innerCancelRecord, DynamicObject dynamicObject) {
        dynamicObject.set("cancelruleentryid", innerCancelRecord.getCancelRuleEntryId());
        dynamicObject.set("sumplanrecordid", innerCancelRecord.getSumPlanRecordId());
        dynamicObject.set("cancelruleid", innerCancelRecord.getCancelRuleId());
        dynamicObject.set("systemid", innerCancelRecord.getSystemId());
        // The summary type is always written as the report-plan number, matching the value the
        // reading converter fixes.
        dynamicObject.set("summarytype", SumPlanSumType.REPORTPLAN.getNumber());
        dynamicObject.set("orgreporttype", innerCancelRecord.getOrgReportTypeId());
        dynamicObject.set("orgid", innerCancelRecord.getOrgId());
        dynamicObject.set("orgreportperiod", innerCancelRecord.getOrgReportPeriod());
        dynamicObject.set("cancelperiod", innerCancelRecord.getCancelPeriod());
        dynamicObject.set("currencymap", innerCancelRecord.getCurrencyMap());
        dynamicObject.set("exratetable", innerCancelRecord.getExchangeRateTableId());
        dynamicObject.set("exratedate", innerCancelRecord.getRateDate());
        dynamicObject.set("amountunit", innerCancelRecord.getAmountUnit().getNumber());
        dynamicObject.set("remark", innerCancelRecord.getRemark());
        dynamicObject.set("creator", innerCancelRecord.getCreator());
        dynamicObject.set("modifytime", innerCancelRecord.getModifyTime());
        dynamicObject.set("modifier", innerCancelRecord.getModifier());
        dynamicObject.set("createtime", innerCancelRecord.getCreateTime());
        dynamicObject.set("cancelrulename", innerCancelRecord.getCancelRuleName());
        dynamicObject.set("cancelruleentryname", innerCancelRecord.getCancelRuleEntryName());

        // 获取需要查询的成员id
        Map<String, Set<Long>> prop2MemberIdMap = new HashMap<>(8);
        prop2MemberIdMap.put("applyoptionaldim",new HashSet<>(innerCancelRecord.getOtherOptionalDimList()));
        prop2MemberIdMap.put("applyoptionaldim1",new HashSet<>(innerCancelRecord.getOtherOptionalDim1List()));
        prop2MemberIdMap.put("applyoptionaldim2",new HashSet<>(innerCancelRecord.getOtherOptionalDim2List()));
        prop2MemberIdMap.put("inflowsubject",new HashSet<>(innerCancelRecord.getInflowSubject()));
        prop2MemberIdMap.put("outflowsubject",new HashSet<>(innerCancelRecord.getOutflowSubject()));

        // All five sets are flattened into one array so a single load covers every field.
        Long[] needQueryDimMemberIdArr = prop2MemberIdMap.values().stream().flatMap(Collection::stream).toArray(Long[]::new);

        // Members are loaded by id as fpm_member rows in one query rather than one query per
        // field.
        DynamicObject[] queryMemberDyArr = TmcDataServiceHelper.load(needQueryDimMemberIdArr, EntityMetadataCache.getDataEntityType("fpm_member"));

        // For each field only the loaded members whose key is in that field's set are kept, turned
        // into a multi-select value collection and set on the field, replacing its previous value;
        // an id with no loaded member is left out.
        prop2MemberIdMap.forEach((prop, memberIdSet) -> {
            DynamicObject[] dimMemberDyArr = Arrays.stream(queryMemberDyArr)
                    .filter(member -> memberIdSet.contains(member.getPkValue()))
                    .toArray(DynamicObject[]::new);
            DynamicObjectCollection multiPropValColl = TmcDataServiceHelper.generateMultiPropValue(dynamicObject,
                    dynamicObject.getDynamicObjectType(), prop, dimMemberDyArr);
            dynamicObject.set(prop, multiPropValColl);
        });

        dynamicObject.set("currencyid",innerCancelRecord.getCurrencyId());
        dynamicObject.set("currency",innerCancelRecord.getCurrency());
        // A null mode is written as null, otherwise its stored number.
        dynamicObject.set("diffprocessmodetype",Optional.ofNullable(innerCancelRecord.getDiffProcessModeType()).map(o -> o.getNumber()).orElseGet(() -> null));
        dynamicObject.set("billno",innerCancelRecord.getBillNo());
        dynamicObject.set("billstatus",innerCancelRecord.getBillStatus());

        DynamicObjectCollection details = dynamicObject.getDynamicObjectCollection("entryentity");
        // 查询编码
        Set<Long> reportIds = innerCancelRecord.getCancelDetailList().stream()
                .map(InnerCancelDetail::getReportId).collect(Collectors.toSet());
        ReportRepository reportRepository = new ReportRepository();
        Map<Long, String> reportMap = reportRepository.loadReportNumber(reportIds);

        innerCancelRecord.getCancelDetailList().forEach( r -> {
            // Each detail becomes a new row built from entryentity's row type, including the two
            // extra other-dimension ids that the reading converter does not read back.
            DynamicObject dO = new DynamicObject(details.getDynamicObjectType());
            dO.set("cancelorgid",r.getOrgId());
            dO.set("subjectid",r.getSubjectId());
            dO.set("entrycompanyid",r.getCompanyId());
            dO.set("entrysettletypeid",r.getSettleTypeId());
            dO.set("entryotherdimid",r.getOtherDimId());
            dO.set("entryotherdimid1",r.getOtherDimId1());
            dO.set("entryotherdimid2",r.getOtherDimId2());
            dO.set("reportid",r.getReportId());
            dO.set("reportdataid",r.getReportDataId());
            // reportnumber is set only when the repository returned a number for that report id;
            // otherwise the new row keeps its default.
            if (reportMap.containsKey(r.getReportId())) {
                dO.set("reportnumber",reportMap.get(r.getReportId()));
            }
            dO.set("cancelamt",r.getCancelAmt());
            dO.set("balanceamt",r.getBalanceAmt());
            dO.set("avcancelamt",r.getAvCancelAmt());
            dO.set("offsetbatchnumber",r.getOffsetBatchNumber());
            dO.set("oursideorg",r.getOurSideOrg());
            dO.set("correspondenceorgname",r.getCorrespondenceOrgName());
            details.add(dO);
        });

        DynamicObjectCollection totalEntryCol = dynamicObject.getDynamicObjectCollection("totalentry");
        // Each total becomes one new totalentry row, in list order.
        innerCancelRecord.getInnerCancleTotals().forEach(entry -> {
            DynamicObject dy = new DynamicObject(totalEntryCol.getDynamicObjectType());
            dy.set("entry_offset_batch_number", entry.getOffsetBatchNumber());
            dy.set("entry_offset_detail_num", entry.getOffsetNumber());
            // A null direction is written as null, otherwise its direction code.
            String direction = Optional.ofNullable(entry.getDiffDirection()).map(diffDirection -> diffDirection.getDirection()).orElseGet(()->null);
            dy.set("entry_diff_direction", direction);
            dy.set("entry_offset_amt_sum", entry.getSumCancelAmount());
            dy.set("entry_diff_amt_sum", entry.getSumDiffAmount());
            totalEntryCol.add(dy);
        });

    }
}
