/*
 * Adapts the inherited formula processing for summary plan reports: the period callback fills
 * period-start cells from period-end subject rows, and the summary step always runs summary and
 * formula calculation over the subject rows.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;

/**
 * <p> 计算方案汇总表公式、汇总行差异。
 */
public class SumPlanFormulaProcessV3Action extends FormulaProcessV3Action {

	public SumPlanFormulaProcessV3Action(FundPlanSystem system, ReportDataSource report) {
		super(system, report);
	}
	
	@Override
	protected Consumer<Map<Long, AccountMember>> getProcessPeriodStartEndCallBack(
			ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, CalcValColQueryIndex queryIndex) {
		return periodEndMap -> {
			// The callback does nothing unless the report is a SumPlanReport.
			if (!(report instanceof SumPlanReport)) {
				return;
			}
			//  对于期初行，根据期末行数据进行设值
			Map<Integer, ReportCalcVal> subjectDimRowMap = getAllPeriodEndSubjectRowDimInfo(reportCalcModel, periodEndMap);
			// 设置期初单元格
			doProcessSetPeriodStartByPeriodEndValue(reportCalcModel, queryIndex, periodEndMap, subjectDimRowMap);
			// Summary cells for period start are reset last, after the period-start cells have
			// been set.
			resetSummaryCellForPeriodStart(reportCalcModel, summaryDataList, periodEndMap, queryIndex);
		};
	}
	
	@Override
	protected void processSummaryAndFormulaIfNeed(ReportCalcModel reportCalcModel, CalcValColQueryIndex queryIndex) {
		
		// Runs with no condition, using the row map built from the subject cells.
		Map<Integer, ReportCalcVal> subjectRowMap = getSubjectRowInfo(reportCalcModel);
		doProcessSummaryAndFormula(subjectRowMap, reportCalcModel, queryIndex);
	}

}
