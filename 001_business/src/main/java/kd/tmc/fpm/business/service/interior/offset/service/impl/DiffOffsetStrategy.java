/*
 * Offsets internal inflow and outflow plan amounts group by group, charging the total of one side
 * against the rows of the other side. execInternalOffset sums each side per group and skips groups
 * where both sums are zero. It then splits the group's rows into inflow and outflow lists by
 * subject and hands them to offset in an order chosen by the configured diff mode. offset builds
 * details for both sides, and these are collected, along with one total per group, into the
 * inherited innerCancelRecord, with one relationMap shared by every detail built in the run.
 */
package kd.tmc.fpm.business.service.interior.offset.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DiffProcessModeType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelDetail;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancleTotal;
import kd.tmc.fpm.business.domain.model.sumplan.InnerRuleSubjectConfig;
import kd.tmc.fpm.business.service.interior.offset.model.AuxiliaryDataInfo;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetDetailModel;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetGroupData;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetParam;
import kd.tmc.fpm.business.service.interior.offset.model.OptionalDimSetValInfo;

import org.apache.commons.lang3.tuple.Pair;

/**
 * description: 按差额抵消
 */
public class DiffOffsetStrategy extends AbsInternalOffsetStrategy{
    public DiffOffsetStrategy(InternalOffsetParam internalOffsetParam) {
        super(internalOffsetParam);
    }

    @Override
    public InnerCancelRecord execInternalOffset() {
        // Created once per run and handed to every builderInnerCancelDetail call, so anything
        // recorded in it carries across all groups and both sides.
        Map<Long, Pair<Integer, OptionalDimSetValInfo>> relationMap = new HashMap<>();
        AuxiliaryDataInfo auxiliaryData = internalOffsetParam.getAuxiliaryData();
        InnerRuleSubjectConfig subjectConfig = auxiliaryData.getSubjectConfig();

        List<InnerCancleTotal> totals = new ArrayList<>(internalOffsetParam.getGroupDatas().size());
        List<InnerCancelDetail> details = new ArrayList<>(internalOffsetParam.getGroupDatas().size());
        for (InternalOffsetGroupData groupData : internalOffsetParam.getGroupDatas()) {
            BigDecimal inflowAmt = calcSumAcctAmt(subjectConfig.getInSubjectOrderList(), groupData.getDataResult());
            BigDecimal outflowAmt = calcSumAcctAmt(subjectConfig.getOutSubjectOrderList(), groupData.getDataResult());
            // Groups whose inflow and outflow sums both compare equal to zero produce neither
            // details nor a total.
            if (inflowAmt.compareTo(BigDecimal.ZERO) == 0 && outflowAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // A row is chosen by the id in its SUBJECTS dimension. Null rows and null subject
            // orders are dropped, and a row whose subject sits in both configured lists lands in
            // both the inflow and the outflow list.
            Set<Long> inflowSubjectIds = subjectConfig.getInSubjectOrderList().stream().filter(Objects::nonNull).map(o -> o.getSubjectId()).collect(Collectors.toSet());
            List<ReportDataQueryResult> inflowReportDatas = groupData.getDataResult().stream().filter(Objects::nonNull)
                    .filter(o -> inflowSubjectIds.contains(getAppointDimVal(DimensionType.SUBJECTS, o)))
                    .collect(Collectors.toList());
            Set<Long> outflowSubjectIds = subjectConfig.getOutSubjectOrderList().stream().filter(Objects::nonNull).map(o -> o.getSubjectId()).collect(Collectors.toSet());
            List<ReportDataQueryResult> outflowReportDatas = groupData.getDataResult().stream().filter(Objects::nonNull)
                    .filter(o -> outflowSubjectIds.contains(getAppointDimVal(DimensionType.SUBJECTS, o)))
                    .collect(Collectors.toList());

            // INFLOWDIFF makes inflow the side that absorbs the outflow total, and OUTFLOWDIFF
            // swaps the roles. Any other mode leaves detailModel null, so that group adds nothing
            // to details or totals.
            DiffProcessModeType diffMode = subjectConfig.getDiffProcessMode();
            InternalOffsetDetailModel detailModel = null;
            if (DiffProcessModeType.INFLOWDIFF == diffMode) {
                detailModel = offset(inflowReportDatas, outflowReportDatas, groupData.getGroupKey(), auxiliaryData, relationMap);
            } else if (DiffProcessModeType.OUTFLOWDIFF == diffMode) {
                detailModel = offset(outflowReportDatas, inflowReportDatas, groupData.getGroupKey(), auxiliaryData, relationMap);
            }
            if (detailModel != null && EmptyUtil.isNoEmpty(detailModel.getAllCancleDetails())) {
                details.addAll(detailModel.getAllCancleDetails());
            }
            if (detailModel != null) {
                // A total is added whenever offset ran, even if every detail was filtered out as
                // zero.
                totals.add(buildInnerCancleTotal(groupData, detailModel, diffMode));
            }
        }
        // The inherited record is filled before the emptiness check, so it holds the empty lists
        // even when null is returned.
        innerCancelRecord.setInnerCancleTotals(totals);
        innerCancelRecord.setCancelDetailList(details);
        // Null means no group produced a total: there were no groups, all were zero, or the mode
        // matched neither diff option.
        if (EmptyUtil.isEmpty(totals)) {
            return null;
        }
        return innerCancelRecord;
    }

    /**
     * Spreads the full converted amount of referenceDatas over pendingDatas in list order, and
     * records each reference row at its own full amount. Example: a reference total of 100 with
     * pending rows of 60, 30 and 50 gives offsets of 60 (40 left), then 30 (10 left), then the
     * remaining 10 for the last row. The diff mode read from auxiliaryData decides which list
     * becomes inflow and which becomes outflow in the returned model.
     */
    private InternalOffsetDetailModel offset(List<ReportDataQueryResult> pendingDatas,
                                             List<ReportDataQueryResult> referenceDatas,
                                             String groupKey,
                                             AuxiliaryDataInfo auxiliaryData,
                                             Map<Long, Pair<Integer, OptionalDimSetValInfo>> relationMap) {
        InternalOffsetDetailModel detailModel = new InternalOffsetDetailModel();
        List<InnerCancelDetail> pendingCancelDetails = new ArrayList<>(pendingDatas.size());
        // Sum of the reference amounts after transferAmt converts each one from its amount unit;
        // zero when there are no reference rows.
        BigDecimal needCancelAmt = referenceDatas.stream()
                .map(data -> transferAmt().apply(data.getAmountUnit(), data.getOriginalPlanAmt())).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        for (int i = 0; i < pendingDatas.size(); i++) {
            ReportDataQueryResult pendingData = pendingDatas.get(i);
            Long subjectId = getAppointDimVal(DimensionType.SUBJECTS, pendingData);

            // The row's converted amount, which caps its share unless it is the last row.
            BigDecimal avCancelAmt = transferAmt().apply(pendingData.getAmountUnit(), pendingData.getOriginalPlanAmt());
            // The final row takes whatever is left, so when pendingDatas is not empty the pending
            // offsets add up to the reference total.
            BigDecimal offsetAmt = (i + 1 == pendingDatas.size()) ? needCancelAmt : (needCancelAmt.compareTo(avCancelAmt) >= 0 ? avCancelAmt : needCancelAmt);//最后一条直接取剩余待抵消金额
            needCancelAmt = needCancelAmt.subtract(offsetAmt);

            InnerCancelDetail innerCancelDetail = builderInnerCancelDetail(pendingData, subjectId, offsetAmt, groupKey, auxiliaryData, relationMap);
            // Only details with a nonzero available or offset amount are kept.
            if (innerCancelDetail.getAvCancelAmt().compareTo(BigDecimal.ZERO) != 0 || innerCancelDetail.getCancelAmt().compareTo(BigDecimal.ZERO) != 0) {
                pendingCancelDetails.add(innerCancelDetail);
            }
        }
        List<InnerCancelDetail> refrenceCancelDetails = new ArrayList<>(referenceDatas.size());
        for (ReportDataQueryResult referenceData : referenceDatas) {
            Long subjectId = getAppointDimVal(DimensionType.SUBJECTS, referenceData);
            // Reference rows are offset in full, matching the sum used to start needCancelAmt.
            BigDecimal offsetAmt = transferAmt().apply(referenceData.getAmountUnit(), referenceData.getOriginalPlanAmt());

            InnerCancelDetail innerCancelDetail = builderInnerCancelDetail(referenceData, subjectId, offsetAmt, groupKey, auxiliaryData, relationMap);
            if (innerCancelDetail.getAvCancelAmt().compareTo(BigDecimal.ZERO) == 0 && innerCancelDetail.getCancelAmt().compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            refrenceCancelDetails.add(innerCancelDetail);
        }
        // The else branch covers OUTFLOWDIFF, the only other mode execInternalOffset passes in,
        // where the pending rows are the outflow side.
        if (auxiliaryData.getSubjectConfig().getDiffProcessMode() == DiffProcessModeType.INFLOWDIFF) {
            detailModel.setInflowCancelDetails(pendingCancelDetails);
            detailModel.setOutflowCancelDetails(refrenceCancelDetails);
        } else {
            detailModel.setInflowCancelDetails(refrenceCancelDetails);
            detailModel.setOutflowCancelDetails(pendingCancelDetails);
        }
        return detailModel;
    }
}
