/*
 * Offsets both sides of each group by the same target amount, taken as the larger or the smaller
 * of the group's inflow and outflow sums according to the configured mode. execInternalOffset
 * picks the target for each group and calls generateRecordDetails once for inflow subjects and
 * once for outflow subjects. Each call spreads the target over that side's rows in order. Details
 * from all groups, and one total per nonzero group, end up on the inherited innerCancelRecord, and
 * one relationMap is shared across the run.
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

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
 * description: 最大|最小
 */
public class MaxOrMinStrategy extends AbsInternalOffsetStrategy{

    /**
     * Instance logger, used only to report a side with no matching rows.
     */
    private Log logger = LogFactory.getLog(MaxOrMinStrategy.class);
    public MaxOrMinStrategy(InternalOffsetParam internalOffsetParam) {
        super(internalOffsetParam);
    }

    @Override
    public InnerCancelRecord execInternalOffset() {
        AuxiliaryDataInfo auxiliaryData = internalOffsetParam.getAuxiliaryData();
        InnerRuleSubjectConfig subjectConfig = auxiliaryData.getSubjectConfig();
        DiffProcessModeType diffMode = subjectConfig.getDiffProcessMode();

        Map<Long, Pair<Integer, OptionalDimSetValInfo>> relationMap = new HashMap<>();
        List<InnerCancleTotal> totals = new ArrayList<>(internalOffsetParam.getGroupDatas().size());
        List<InnerCancelDetail> details = new ArrayList<>(internalOffsetParam.getGroupDatas().size());
        for (InternalOffsetGroupData groupData : internalOffsetParam.getGroupDatas()) {
            BigDecimal inflowAmt = calcSumAcctAmt(subjectConfig.getInSubjectOrderList(), groupData.getDataResult());// 流入
            BigDecimal outflowAmt = calcSumAcctAmt(subjectConfig.getOutSubjectOrderList(), groupData.getDataResult());// 流出
            if (inflowAmt.compareTo(BigDecimal.ZERO) == 0 && outflowAmt.compareTo(BigDecimal.ZERO) == 0) {
                // 最大|最小法-流入、流出都为0不做处理
                continue;
            }
            // Starts at zero, so any mode other than BIG or SMALL allocates a zero target.
            // Example: inflow 100 and outflow 80 give a target of 100 under BIG and 80 under
            // SMALL.
            BigDecimal needCancleAmt = BigDecimal.ZERO;
            InternalOffsetDetailModel detailModel = new InternalOffsetDetailModel();
            if(diffMode == DiffProcessModeType.BIG){
                // 按最大法进行抵消
                needCancleAmt =  inflowAmt.compareTo(outflowAmt) > 0 ? inflowAmt : outflowAmt;
            }else if (diffMode == DiffProcessModeType.SMALL){
                // 按最小法进行抵消
                needCancleAmt =  inflowAmt.compareTo(outflowAmt) > 0 ? outflowAmt : inflowAmt;
            }
            // 流入
            List<InnerCancelDetail> inflowCancleDetails = generateRecordDetails(needCancleAmt, subjectConfig.getInSubjectOrderList(), groupData, auxiliaryData, relationMap);
            // Both sides receive the same target, so under SMALL with inflow 100 and outflow 80,
            // each side is offset by 80 in total.
            detailModel.setInflowCancelDetails(inflowCancleDetails);
            // 流出
            List<InnerCancelDetail> outflowCancleDetails = generateRecordDetails(needCancleAmt, subjectConfig.getOutSubjectOrderList(), groupData, auxiliaryData, relationMap);
            detailModel.setOutflowCancelDetails(outflowCancleDetails);

            if (detailModel != null && EmptyUtil.isNoEmpty(detailModel.getAllCancleDetails())) {
                details.addAll(detailModel.getAllCancleDetails());
            }
            // A total is added for every group that passed the zero check, even when one side
            // found no rows.
            totals.add(buildInnerCancleTotal(groupData, detailModel, diffMode));
        }
        innerCancelRecord.setInnerCancleTotals(totals);
        innerCancelRecord.setCancelDetailList(details);
        // Null is returned only when no group passed the zero check; the record has already been
        // given the empty lists.
        if (EmptyUtil.isEmpty(totals)) {
            return null;
        }
        return innerCancelRecord;
    }

    /**
     * Allocates needCancleAmt across the group's rows whose subject is in subjectOrderList, in
     * result-list order. Each row except the last takes the smaller of the remaining amount and
     * its own converted amount, and the last row takes the remainder. Example: a target of 80 over
     * rows of 50 and 40 gives 50, then 30. The order of subjectOrderList does not affect the
     * sequence, because the ids are collected into a set used only for membership.
     */
    private List<InnerCancelDetail> generateRecordDetails(BigDecimal needCancleAmt,
                                                          List<InnerRuleSubjectConfig.SubjectOrder> subjectOrderList,
                                                          InternalOffsetGroupData groupData,
                                                          AuxiliaryDataInfo auxiliaryData,
                                                          Map<Long, Pair<Integer, OptionalDimSetValInfo>> relationMap){
        List<InnerCancelDetail> innerCancelDetails = new ArrayList<>(subjectOrderList.size());
        Set<Long> subjectIds = subjectOrderList.stream().filter(Objects::nonNull).map(o -> o.getSubjectId()).collect(Collectors.toSet());
        List<ReportDataQueryResult> queryResults = groupData.getDataResult().stream().filter(Objects::nonNull)
                .filter(o -> subjectIds.contains(getAppointDimVal(DimensionType.SUBJECTS, o)))
                .collect(Collectors.toList());
        // With no matching rows, the side is logged as an error and an empty list is returned.
        // That side gets no details, while the other side is still allocated.
        if (EmptyUtil.isEmpty(queryResults)) {
            logger.error("无法查询计划科目{}到对应的数据。", subjectIds);
            return innerCancelDetails;
        }
        for (int i = 0; i < queryResults.size(); i++) {
            ReportDataQueryResult queryResult = queryResults.get(i);
            BigDecimal avCancelAmt = transferAmt().apply(queryResult.getAmountUnit(), queryResult.getOriginalPlanAmt());
            BigDecimal offsetAmt = (i+1 == queryResults.size()) ? needCancleAmt : (needCancleAmt.compareTo(avCancelAmt) >= 0 ? avCancelAmt : needCancleAmt);//最后一条直接取剩余待抵消金额
            // Running remainder. After the last row it is zero, so the side's offsets sum to the
            // target.
            needCancleAmt = needCancleAmt.subtract(offsetAmt);
            Long subjectId = getAppointDimVal(DimensionType.SUBJECTS, queryResult);
            InnerCancelDetail innerCancelDetail = builderInnerCancelDetail(queryResult, subjectId, offsetAmt, groupData.getGroupKey(), auxiliaryData, relationMap);
            // Only details with a nonzero available or offset amount are returned.
            if (innerCancelDetail.getAvCancelAmt().compareTo(BigDecimal.ZERO) != 0 || innerCancelDetail.getCancelAmt().compareTo(BigDecimal.ZERO) != 0) {
                innerCancelDetails.add(innerCancelDetail);
            }
        }
        return innerCancelDetails;
    }
}
