/*
 * Checks the report data rows related to the matched ones. It recomputes them from their sources
 * and compares the recomputed lock and actual amounts with the values stored for them. Related
 * rows come from a relate-report-data manager, which excludes subject members that carry a period
 * direction. The related and matched rows are recalculated together with the manager's DAG
 * routine, then the stored rows are read in batches, and only those present in the recomputed map
 * are compared. Mismatches set the result to EXCEPTION and add a raw error for each amount that
 * differs; the work is skipped when the result is already EXCEPTION, and control always passes on.
 */
package kd.tmc.fpm.business.mvc.service.inspection.compare;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InspectionCompareType;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.inspection.BatchDataSet;
import kd.tmc.fpm.business.domain.model.inspection.InspectQueryParam;
import kd.tmc.fpm.business.domain.model.inspection.SimpleReportData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.control.factory.RelateReportDataManagerFactory;
import kd.tmc.fpm.business.mvc.service.inspection.query.IInspectDataQueryService;
import kd.tmc.fpm.business.mvc.service.inspection.query.impl.SimpleReportDataQueryService;

public class RelateCompareHandler extends AbstractCompareHandler{

    private final Log logger = LogFactory.getLog(RelateCompareHandler.class);

    @Override
    public void doHandle(InspectChainContext context, InspectHandlerChain chain) {
        if (!isSkip(context)) {
            doCompare(context);
        }
        chain.doHandle(context);
    }

    /**
     * 关联比对
     */
    private void doCompare(InspectChainContext context) {
        List<ReportData> correctReportDataList = context.getMatchedReportDataList();
        logger.info("[RelateCompareHandler] >>>> correctReportDataList size:[{}] ", correctReportDataList.size());
        // 关联报表的数据管理器
        IRelateReportDataManager matchedReportDataManager = RelateReportDataManagerFactory.getRelateReportDataManager(correctReportDataList);
        // Every subject member is cast to AccountMember, so a member of any other type throws
        // ClassCastException in the stream below.
        Dimension subjectDim = context.getSystem().getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        // 带期间方向的科目作为排除科目
        List<Long> beginEndAccountMemberList = memberList.stream().map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()))
                .map(AccountMember::getId).collect(Collectors.toList());
        // 找出关联的报表数据
        List<ReportData> relateReportDataList = matchedReportDataManager.getRelateReportDataListBySourceIfExclude(correctReportDataList, beginEndAccountMemberList);
        // The ids are captured before the matched rows are appended, so only related rows are
        // compared later, never the matched ones.
        List<Long> relateReportDataIdList = relateReportDataList.stream().map(ReportData::getId).collect(Collectors.toList());
        logger.info("[RelateCompareHandler] >>>> relateReportDataList size:[{}] ", relateReportDataList.size());

        // The matched rows are added to the list returned by the manager so the recalculation has
        // their values as inputs.
        relateReportDataList.addAll(correctReportDataList);
        // 重新计算出正确的数据
        List<ReportData> allCorrectReportDataList = matchedReportDataManager.reCalculateRelateDataByDAG(relateReportDataList);

        // 返回需要对比的关联报表的正确数据
        Map<Long, ReportData> upperCorrectReportDataMap = allCorrectReportDataList.stream()
                .filter(reportData -> relateReportDataIdList.contains(reportData.getId()))
                .collect(Collectors.toMap(ReportData::getId, v -> v, (k1, k2) -> k1));

        // 批量获取底表
        IInspectDataQueryService<SimpleReportData> inspectDataQueryService = new SimpleReportDataQueryService();
        // Recomputed rows are first filtered to the related ids, keeping the first on duplicates.
        // The query gets a null first argument and is limited by the reportDataIdList parameter,
        // and try-with-resources closes the batch set even if a comparison throws.
        try (BatchDataSet<SimpleReportData> batchDataSet = inspectDataQueryService.query(null, (new InspectQueryParam()).addParam("reportDataIdList", relateReportDataIdList))) {
            // 依次比较，看看是否相等
            while (batchDataSet.hasNext()) {
                List<SimpleReportData> batchData = batchDataSet.getBatchData();
                for (SimpleReportData dbReportData : batchData) {
                    // A stored row with no recomputed counterpart is not compared.
                    if(!upperCorrectReportDataMap.containsKey(dbReportData.getId())){
                        continue;
                    }
                    ReportData correctReportData = upperCorrectReportDataMap.get(dbReportData.getId());
                    doCompareAndRecord(dbReportData,correctReportData,context);
                }
            }
        }

    }

    private void doCompareAndRecord(SimpleReportData dbRD, ReportData correctRD, InspectChainContext context) {
        // compareTo ignores scale, so 5.0 against 5.00 is not a mismatch.
        boolean lockAmtIsEq = correctRD.getLockAmt().compareTo(dbRD.getLockAmt()) == 0;
        boolean actAmtIsEq = correctRD.getActAmt().compareTo(dbRD.getActAmt()) == 0;

        if (!lockAmtIsEq || !actAmtIsEq) {
            context.setExecResult(InspectionExecResult.EXCEPTION);
        }else{
            return;
        }
        if (!lockAmtIsEq) {
            // The error is attached to the recomputed row, so the packaging step reports that
            // row's dimensions and report id.
            context.getRawErrorInfoList().add(new InspectChainContext.RawErrorInfo(correctRD,getErrorInfo(InspectionCompareType.PRE_OCCUPY.getDesc(), dbRD, correctRD)));
        }

        if (!actAmtIsEq) {
            context.getRawErrorInfoList().add(new InspectChainContext.RawErrorInfo(correctRD,getErrorInfo(InspectionCompareType.ACTUAL_OCCUPY.getDesc(), dbRD, correctRD)));
        }
    }

    private String getErrorInfo(String compareTypeDesc, SimpleReportData dbRD, ReportData correctRD) {
        if(InspectionCompareType.PRE_OCCUPY.getDesc().equals(compareTypeDesc)){
            // The stored amount, the recomputed amount and the row id go only to the log, while
            // the returned message names just the compare type.
            logger.info("与关联计划科目维度组合的{}额度计算结果不一致，计划表额度{}；下级计算所得额度{}，reportDataId；[{}]",compareTypeDesc, dbRD.getLockAmt(),correctRD.getLockAmt(),correctRD.getId());
        }else{
            logger.info("与关联计划科目维度组合的{}额度计算结果不一致，计划表额度{}；下级计算所得额度{}，reportDataId；[{}]",compareTypeDesc, dbRD.getActAmt(),correctRD.getActAmt(),correctRD.getId());
        }
        return String.format(ResManager.loadKDString("与关联计划科目维度组合的%s额度计算结果不一致",
                "AmountConsistencyInspectService_1", "tmc-fpm-business",
                new Object[0]), compareTypeDesc);
    }

}
