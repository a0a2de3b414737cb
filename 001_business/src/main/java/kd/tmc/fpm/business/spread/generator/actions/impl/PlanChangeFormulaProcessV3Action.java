/*
 * Adapts the shared V3 formula processing to plan change reports by overriding its hooks. The
 * constructor locates the adjust-data-type dimension and its adjustment-amount member, and
 * filterAdjustMember compares cells against that member. The other overrides change their
 * behaviour depending on whether the report is a PlanChangeReport, on its template use and on its
 * record bill status.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * @Description 预算调整设置，单元格公式
 */
public class PlanChangeFormulaProcessV3Action extends FormulaProcessV3Action {

    private static final Log logger = LogFactory.getLog(PlanChangeFormulaProcessV3Action.class);
    protected Dimension adjDim;
    private DimMember adjustMember;

    public PlanChangeFormulaProcessV3Action(FundPlanSystem system, ReportDataSource report) {
        super(system, report);
        adjDim = system.getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE);

        List<DimMember> adjDimAllDimMemberList = adjDim.getAllDimMemberList();
        for (DimMember dimMember : adjDimAllDimMemberList) {
            if (dimMember.getNumber().equals(PlanChangeReferIndex.ADJUSTAMT.getValue())) {
                // The loop does not stop at a match, so the last member with the adjustment-amount
                // number wins; with no match the field stays null.
                this.adjustMember = dimMember;
            }
        }
    }

    @Override
    protected Consumer<Map<Long, AccountMember>> getProcessPeriodStartEndCallBack(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, FormulaProcessV3Action.CalcValColQueryIndex queryIndex) {
        // The callback runs on the period-end account map, and reports that are not plan change
        // reports skip it. The subject row map is built first because both later steps read it.
        // Start balances are set before the summary cells are rewritten.
        return periodEndMap -> {
            if (!(report instanceof PlanChangeReport)) {
                return;
            }
            Map<Integer, ReportCalcVal> subjectDimRowMap = getAllPeriodEndSubjectRowDimInfo(reportCalcModel, periodEndMap);
            // 将本期期初余额赋值为上一期末的值
            doProcessSetPeriodStartByPeriodEndValue(reportCalcModel, queryIndex, periodEndMap, subjectDimRowMap);
            // 重新设置期初相关的汇总单元格公式
            resetSummaryCellForPeriodStart(reportCalcModel, summaryDataList, periodEndMap, queryIndex);
        };
    }

    @Override
    protected boolean onlyNeedResetSummaryCell() {
        // Returns false only for a planning template on a plan change report whose record is
        // staged; every other case returns true.
        if (report.getTemplate().getTemplateUse() != TemplateUseType.PLANING) {
            return true;
        }
        if (!(report instanceof PlanChangeReport)) {
            return true;
        }
        return  ((PlanChangeReport) report).getRecordBillStatus() != BillStatus.STAGE;
    }
    @Override
    protected boolean filterNotActAmtMetricAndResetForReference(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo) {
        return false;
    }

    @Override
    protected boolean filterAdjustMember(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo) {
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        // A cell whose dimension list lacks the adjust dimension returns true. Otherwise the
        // member id at the same position decides, and only cells on the adjustment-amount member
        // return false. That path calls getId on adjustMember, so the constructor must have found
        // the member.
        int index = dimensionIdList.indexOf(adjDim.getId());
        if (index == -1) {
            return true;
        }
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        Object memberId = memberIdList.get(index);
        return !Objects.equals(memberId, adjustMember.getId());
    }
}
