/*
 * Offsets every inflow and outflow row at its full converted amount, without balancing one side
 * against the other. For each group with a nonzero inflow or outflow sum, rows are matched to the
 * configured inflow and outflow subject ids. Each match becomes a detail through
 * builderInnerCancelDetail, and details that are zero on both amounts are dropped. Details from
 * all groups, and one total per remaining group, are stored on the inherited innerCancelRecord,
 * with a single relationMap shared by the whole run.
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
 * description: 全额抵消
 */
public class FullOffsetStrategy extends AbsInternalOffsetStrategy {

    public FullOffsetStrategy(InternalOffsetParam internalOffsetParam) {
        super(internalOffsetParam);
    }

    @Override
    public InnerCancelRecord execInternalOffset() {
        Map<Long, Pair<Integer, OptionalDimSetValInfo>> relationMap = new HashMap<>();
        AuxiliaryDataInfo auxiliaryData = internalOffsetParam.getAuxiliaryData();
        InnerRuleSubjectConfig subjectConfig = auxiliaryData.getSubjectConfig();

        List<InnerCancleTotal> totals = new ArrayList<>(internalOffsetParam.getGroupDatas().size());
        List<InnerCancelDetail> details = new ArrayList<>(internalOffsetParam.getGroupDatas().size());
        for (InternalOffsetGroupData groupData : internalOffsetParam.getGroupDatas()) {
            BigDecimal inflowAmt = calcSumAcctAmt(subjectConfig.getInSubjectOrderList(), groupData.getDataResult());// 流入
            BigDecimal outflowAmt = calcSumAcctAmt(subjectConfig.getOutSubjectOrderList(), groupData.getDataResult());// 流出
            if (inflowAmt.compareTo(BigDecimal.ZERO) == 0 && outflowAmt.compareTo(BigDecimal.ZERO) == 0) {
                // 流入、流出都为0不做处理
                continue;
            }
            // Subject id sets are built from the configured orders, skipping null entries. Rows
            // are tested against them by their SUBJECTS dimension value.
            Set<Long> inflowSubjectIds = subjectConfig.getInSubjectOrderList().stream().filter(Objects::nonNull).map(o -> o.getSubjectId()).collect(Collectors.toSet());
            Set<Long> outflowSubjectIds = subjectConfig.getOutSubjectOrderList().stream().filter(Objects::nonNull).map(o -> o.getSubjectId()).collect(Collectors.toSet());
            InternalOffsetDetailModel detailModel = new InternalOffsetDetailModel();
            for (ReportDataQueryResult queryResult : groupData.getDataResult()) {
                Long subjectId = getAppointDimVal(DimensionType.SUBJECTS, queryResult);
                // A row whose subject is in neither set is ignored. A row in both sets can produce
                // both an inflow and an outflow detail.
                if (inflowSubjectIds.contains(subjectId)) {
                    // The offset amount is the row's converted amount in full, so nothing is
                    // carried from one row to the next.
                    BigDecimal offsetAmt = transferAmt().apply(queryResult.getAmountUnit(), queryResult.getOriginalPlanAmt());
                    InnerCancelDetail innerCancelDetail = builderInnerCancelDetail(queryResult, subjectId, offsetAmt, groupData.getGroupKey(), auxiliaryData, relationMap);
                    if (innerCancelDetail.getAvCancelAmt().compareTo(BigDecimal.ZERO) == 0 && innerCancelDetail.getCancelAmt().compareTo(BigDecimal.ZERO) == 0) {
                        // 过滤可抵消金额、抵消金额均为0的数据
                        continue;
                    }
                    detailModel.getInflowCancelDetails().add(innerCancelDetail);
                }
                if (outflowSubjectIds.contains(subjectId)) {
                    BigDecimal offsetAmt = transferAmt().apply(queryResult.getAmountUnit(), queryResult.getOriginalPlanAmt());
                    InnerCancelDetail innerCancelDetail = builderInnerCancelDetail(queryResult, subjectId, offsetAmt, groupData.getGroupKey(), auxiliaryData, relationMap);
                    if (innerCancelDetail.getAvCancelAmt().compareTo(BigDecimal.ZERO) == 0 && innerCancelDetail.getCancelAmt().compareTo(BigDecimal.ZERO) == 0) {
                        // 过滤可抵消金额、抵消金额均为0的数据
                        continue;
                    }
                    detailModel.getOutflowCancelDetails().add(innerCancelDetail);
                }
            }
            if (detailModel != null && EmptyUtil.isNoEmpty(detailModel.getAllCancleDetails())) {
                details.addAll(detailModel.getAllCancleDetails());
            }
            // Each group that passed the zero check yields a total, even when all its details were
            // filtered out. The configured diff mode is passed through unchanged.
            totals.add(buildInnerCancleTotal(groupData, detailModel, subjectConfig.getDiffProcessMode()));
        }
        innerCancelRecord.setInnerCancleTotals(totals);
        innerCancelRecord.setCancelDetailList(details);
        // Null is returned only when no group passed the zero check, though the record has already
        // been given the empty lists.
        if(EmptyUtil.isEmpty(totals)){
            return null;
        }
        return innerCancelRecord;
    }
}
