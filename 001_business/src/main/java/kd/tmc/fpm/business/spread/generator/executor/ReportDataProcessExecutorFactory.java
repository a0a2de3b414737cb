/*
 * Builds report executors for each report scenario, and each call returns a new instance that
 * shares nothing with earlier calls. Most methods forward their arguments to one executor class
 * whose constructor fixes the action chain. The synthesis methods instead start from the
 * three-action chain of getAnalysisReportBaseExecutor and edit it by position. Callers run the
 * result through IReportDataProcessExecutor.executeAction, so the method they pick decides which
 * actions fill the ReportModel and in what order. Overloads are chosen by the static types of the
 * page and report arguments, so a caller's declared variable type matters as much as its value.
 */
package kd.tmc.fpm.business.spread.generator.executor;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;
import kd.tmc.fpm.business.spread.generator.actions.impl.AnalysisFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailReportFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailTotalRowBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.SynthesisReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.SynthesisReportFormsExportAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.SynthesisReportTemplateBuildAction;
import kd.tmc.fpm.business.spread.generator.executor.impl.AdjustReportPlanExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportExecutorOfExport;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportMuiExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportMuiExecutorOfExport;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportPlanExecExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportPlanExecExecutorOfExport;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportPositionExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisReportPositionExecutorOfExport;
import kd.tmc.fpm.business.spread.generator.executor.impl.AnalysisSumPlanSubReportExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.ExecBiasAnalysisDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.ReportBaseExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.ReportDataExecutorOfImport;
import kd.tmc.fpm.business.spread.generator.executor.impl.ReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.ReportPlanExecutorOfExport;
import kd.tmc.fpm.business.spread.generator.executor.impl.ReportTemplExecutorOfExport;
import kd.tmc.fpm.business.spread.generator.executor.impl.ReportTemplateProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.SumPlanReportExecutor;
import kd.tmc.fpm.business.spread.generator.executor.impl.SumPlanReportExecutorOfExport;

public class ReportDataProcessExecutorFactory {

    /**
     * Unlike the other paged methods, this has no page-number or version-flag variant; the page
     * dimension list goes directly to the bias-analysis executor's constructor.
     */
    public static IReportDataProcessExecutor getExecBiasAnalysisExecutor(FundPlanSystem fundPlanSystem, Report report, final List<Long> pageDimS) {
        return new ExecBiasAnalysisDataProcessExecutor(fundPlanSystem, report, pageDimS);
    }

    /**
     * 获取分页维度模板执行器
     *
     * @param fundPlanSystem 资金计划体系
     * @param report         报表
     * @return 分页维度模板执行器
     */
    public static IReportDataProcessExecutor getReportExecutor(FundPlanSystem fundPlanSystem, Report report, List<Long> pageDimS) {
        // Passes false as the last constructor argument. getReportSmartVersionExecutor with the
        // same parameters differs only by passing true, so both return the same executor class.
        return new ReportDataProcessExecutor(fundPlanSystem, report, pageDimS, false);
    }

    /**
     * 获取分页维度模板执行器
     *
     * @param fundPlanSystem 资金计划体系
     * @param report         报表
     * @return 分页维度模板执行器
     */
    public static IReportDataProcessExecutor getReportExecutor(FundPlanSystem fundPlanSystem, Report report, Integer page) {
        // This overload competes with the List<Long> form. A call with a literal null as the third
        // argument matches both and fails to compile, so callers must pass a typed variable or a
        // cast.
        return new ReportDataProcessExecutor(fundPlanSystem, report, page, false);
    }

    /**
     * 获取分页维度模板执行器
     *
     * @param fundPlanSystem 资金计划体系
     * @param report         报表
     * @return 分页维度模板执行器
     */
    public static IReportDataProcessExecutor getReportExecutor(FundPlanSystem fundPlanSystem, Report report) {
        // Uses the constructor that takes neither a page number nor page dimensions, still with
        // the flag false.
        return new ReportDataProcessExecutor(fundPlanSystem, report, false);
    }

    /**
     * 获取分页维度模板执行器-新版本
     *
     * @param fundPlanSystem 资金计划体系
     * @param report         报表
     * @return 分页维度模板执行器
     */
    public static IReportDataProcessExecutor getReportSmartVersionExecutor(FundPlanSystem fundPlanSystem, Report report, List<Long> pageDimS) {
        // Uses the same constructor and page dimension list as getReportExecutor, but sets the
        // flag to true.
        return new ReportDataProcessExecutor(fundPlanSystem, report, pageDimS, true);
    }

    /**
     * 获取分页维度模板执行器-新版本
     *
     * @param fundPlanSystem 资金计划体系
     * @param report         报表
     * @return 分页维度模板执行器
     */
    public static IReportDataProcessExecutor getReportSmartVersionExecutor(FundPlanSystem fundPlanSystem, Report report, Integer page) {
        // This is the Integer-page counterpart of the method above, and the same null-literal
        // ambiguity applies between these two overloads.
        return new ReportDataProcessExecutor(fundPlanSystem, report, page, true);
    }

    /**
     * 获取分页维度模板执行器
     *
     * @param fundPlanSystem 资金计划体系
     * @param report         报表
     * @return 分页维度模板执行器
     */
    public static IReportDataProcessExecutor getReportTemplateExecutor(FundPlanSystem fundPlanSystem, Report report) {
        // Unlike getReportExecutor, this builds a separate executor class that takes only the plan
        // system and the report, with no page arguments and no version flag.
        return new ReportTemplateProcessExecutor(fundPlanSystem, report);
    }

    /**
     * 获取头寸调剂报表执行器
     *
     * @param fundPlanSystem 资金计划体系
     * @param report         报表
     * @param balanceResult   开始余额
     * @return 头寸调剂报表执行器
     */
    public static IReportDataProcessExecutor getAnalysisReportPositionExecutor(FundPlanSystem fundPlanSystem, Report report, PeriodStartBalance balanceResult) {
        // The period start balance goes to the position executor together with the report, so
        // callers need it in hand before they create the executor.
        return new AnalysisReportPositionExecutor(fundPlanSystem, report, balanceResult);
    }

    /**
     * 获取辅助资料穿透报表执行器
     *
     * @param fundPlanSystem 资金计划体系
     * @param report         报表
     * @return 辅助资料穿透报表执行器
     */
    public static IReportDataProcessExecutor getAnalysisReportMuiExecutor(FundPlanSystem fundPlanSystem, Report report) {
        return new AnalysisReportMuiExecutor(fundPlanSystem, report);
    }

    /**
     * 获取多方案汇总分析报表穿透类型的执行动作
     *
     * @param fundPlanSystem 资金计划体系
     * @param report         报表
     * @return IReportDataProcessExecutor
     */
    public static IReportDataProcessExecutor getAnalysisSumPlanSubReportExecutor(FundPlanSystem fundPlanSystem, Report report) {
        return new AnalysisSumPlanSubReportExecutor(fundPlanSystem, report);
    }

    /**
     * 获取方案执行情况分析报表执行器
     *
     * @param fundPlanSystem 资金计划体系
     * @param report         报表
     * @return 方案执行情况分析报表执行器
     */
    public static IReportDataProcessExecutor getAnalysisReportPlanExecExecutor(FundPlanSystem fundPlanSystem, Report report) {
        return new AnalysisReportPlanExecExecutor(fundPlanSystem, report);
    }

    /**
     * 获取调整数的报表计划执行器
     *
     * @param fundPlanSystem 资金计划体系
     * @param changeReport   报表
     * @return IReportDataProcessExecutor
     */
    public static IReportDataProcessExecutor getAdjustBillReportPlanExecExecutor(FundPlanSystem fundPlanSystem, PlanChangeReport changeReport) {
        // Goes to the AdjustReportPlanExecutor constructor that passes null page dimensions, which
        // builds the report structure without page dimensions. That constructor takes a
        // ReportDataSource, so PlanChangeReport must be assignable to it.
        return new AdjustReportPlanExecutor(fundPlanSystem, changeReport);
    }

    /**
     * 获取调整数的报表计划执行器
     *
     * @param fundPlanSystem 资金计划体系
     * @param changeReport   报表
     * @return IReportDataProcessExecutor
     */
    public static IReportDataProcessExecutor getAdjustBillReportPlanExecExecutor(FundPlanSystem fundPlanSystem, PlanChangeReport changeReport, List<Long> pageDims) {
        // Passing null for pageDims here behaves the same as the two-argument overload, because
        // AdjustReportPlanExecutor branches only on null. An empty list still takes the
        // page-dimension branch.
        return new AdjustReportPlanExecutor(fundPlanSystem, changeReport, pageDims);
    }

    /**
     * 获取方案执行情况分析报表执行器
     *
     * @param fundPlanSystem 资金计划体系
     * @param report         报表
     * @return 方案执行情况分析报表执行器
     */
    public static IReportDataProcessExecutor getReportPlanExecutorOfExport(FundPlanSystem fundPlanSystem, Report report) {
        return new ReportPlanExecutorOfExport(fundPlanSystem, report);
    }

    /**
     * 获取多方案汇总分析报表穿透类型的执行动作
     *
     * @param fundPlanSystem 资金计划体系
     * @param report         报表
     * @param pageDimS       pageDimS
     * @return IReportDataProcessExecutor
     */
    public static IReportDataProcessExecutor getSumPlanReportExecutorOfExport(FundPlanSystem fundPlanSystem, Report report, List<Long> pageDimS) {
        // This export counterpart takes page dimensions, unlike the export variants below, which
        // take an AnalysisHeader instead.
        return new SumPlanReportExecutorOfExport(fundPlanSystem, report, pageDimS);
    }

    /**
     * 获取辅助资料穿透报表执行器
     *
     * @param fundPlanSystem 资金计划体系
     * @param report         报表
     * @param headerInfo     headerInfo
     * @return 辅助资料穿透报表执行器
     */
    public static IReportDataProcessExecutor getAnalysisReportMuiExecutorOfExport(FundPlanSystem fundPlanSystem, Report report, AnalysisHeader headerInfo) {
        // The AnalysisHeader goes to the export executor along with the report, while the
        // non-export getAnalysisReportMuiExecutor takes no header.
        return new AnalysisReportMuiExecutorOfExport(fundPlanSystem, report, headerInfo);
    }

    /**
     * 获取头寸调剂报表执行器
     *
     * @param fundPlanSystem 资金计划体系
     * @param report         report
     * @param balanceResult     balanceResult
     * @param headerInfo     headerInfo
     * @return IReportDataProcessExecutor
     */
    public static IReportDataProcessExecutor getAnalysisReportPositionExecutorOfExport(FundPlanSystem fundPlanSystem, Report report, PeriodStartBalance balanceResult, AnalysisHeader headerInfo) {
        // Combines the period start balance of getAnalysisReportPositionExecutor with the header
        // used by the other export variants.
        return new AnalysisReportPositionExecutorOfExport(fundPlanSystem, report, balanceResult, headerInfo);
    }

    /**
     * 获取方案执行情况分析报表执行器
     *
     * @param fundPlanSystem 资金计划体系
     * @param report         参数
     * @param headerInfo     headerInfo
     * @return IReportDataProcessExecutor
     */
    public static IReportDataProcessExecutor getAnalysisReportPlanExecExecutorOfExport(FundPlanSystem fundPlanSystem, Report report, AnalysisHeader headerInfo) {
        return new AnalysisReportPlanExecExecutorOfExport(fundPlanSystem, report, headerInfo);
    }

    /**
     * 获取分析报表执行器
     *
     * @param fundPlanSystem 资金计划体系
     * @param report         report
     * @param headerInfo     headerInfo
     * @return IReportDataProcessExecutor
     */
    public static IReportDataProcessExecutor getAnalysisReportExecutorOfExport(FundPlanSystem fundPlanSystem, Report report, AnalysisHeader headerInfo) {
        // Builds the six-action analysis chain plus AnalysisReportFormsExportAction. The export
        // action sits after the template-chosen data step and before the period start/end formula
        // and default-value steps.
        return new AnalysisReportExecutorOfExport(fundPlanSystem, report, headerInfo);
    }

    /**
     * 获取SUM_PLAN 的分页维度报表执行器
     *
     * @param fundPlanSystem 资金计划体系
     * @param sumPlanReport  sumPlanReport
     * @return IReportDataProcessExecutor
     */
    public static IReportDataProcessExecutor getSumPlanReportExecExecutor(FundPlanSystem fundPlanSystem, SumPlanReport sumPlanReport) {
        // The overload is chosen by static type. An argument declared as SumPlanReport selects
        // this method and SumPlanReportExecutor, while one declared as Report selects the
        // two-argument variant below.
        return new SumPlanReportExecutor(fundPlanSystem, sumPlanReport);
    }

    /**
     * 获取SUM_PLAN 的分页维度报表执行器
     *
     * @param fundPlanSystem 资金计划体系
     * @param sumPlanReport  sumPlanReport
     * @return IReportDataProcessExecutor
     */
    public static IReportDataProcessExecutor getSumPlanReportExecExecutor(FundPlanSystem fundPlanSystem, SumPlanReport sumPlanReport, List<Long> pageDims) {
        // Same as the overload above, but it also forwards page dimensions to the
        // SumPlanReportExecutor constructor.
        return new SumPlanReportExecutor(fundPlanSystem, sumPlanReport, pageDims);
    }

    /**
     * 获取多方案汇总分析报表穿透类型的执行动作
     *
     * @param fundPlanSystem 资金计划体系
     * @param report         report
     * @return IReportDataProcessExecutor
     */
    public static IReportDataProcessExecutor getSumPlanReportExecExecutor(FundPlanSystem fundPlanSystem, Report report) {
        // Despite sharing the name with the SumPlanReport overloads, this returns
        // AnalysisReportExecutor, whose data step depends on the template type: DETAIL templates
        // get the detail data action and every other type gets the fixed data action.
        return new AnalysisReportExecutor(fundPlanSystem, report);
    }

    /**
     * 获取相对简单的导入报表执行器
     *
     * @param fundPlanSystem fundPlanSystem
     * @param report         report
     * @return IReportDataProcessExecutor
     */
    public static IReportDataProcessExecutor getReportDataExecutorOfImport(FundPlanSystem fundPlanSystem, Report report) {
        return new ReportDataExecutorOfImport(fundPlanSystem, report);
    }

    /**
     * 导出模板excel的执行器
     *
     * @param fundPlanSystem fundPlanSystem
     * @param report         report
     * @return ReportTemplExecutorOfExport
     */
    public static IReportDataProcessExecutor getReportTemplExecutorOfExport(FundPlanSystem fundPlanSystem, Report report) {
        return new ReportTemplExecutorOfExport(fundPlanSystem, report);
    }

    /**
     * 获取分析报表执行器
     *
     * @param fundPlanSystem 资金计划体系
     * @param report         执行对象
     * @return IReportDataProcessExecutor
     */
    public static IReportDataProcessExecutor getAnalysisReportBaseExecutor(FundPlanSystem fundPlanSystem, Report report) {
        // Actions are added in this order, and the synthesis methods below cast the built executor
        // to ReportBaseExecutor. Their index arguments assume position 0 is the template build, 1
        // is the struct build and 2 is the synthesis data step, so reordering these calls changes
        // what those indices hit.
        return new ReportBaseExecutor
                .ExecutorBuilder()
                .addAction(new ReportTemplateBuildV2Action(fundPlanSystem, report))
                .addAction(new ReportStructBuildAction(fundPlanSystem, report))
                .addAction(new SynthesisReportDataProcessAction(fundPlanSystem, report))
                .build();
    }

    /**
     * 获取综合查询分析的执行器
     *
     * @param fundPlanSystem  资金计划体系
     * @param report          执行对象
     * @return IReportDataProcessExecutor
     */
    public static IReportDataProcessExecutor getSynthesisAnalysisReportExecutor(FundPlanSystem fundPlanSystem, Report report) {
        // The cast throws ClassCastException unless getAnalysisReportBaseExecutor returns a
        // ReportBaseExecutor instance. Position 0, ReportTemplateBuildV2Action, is swapped for
        // SynthesisReportTemplateBuildAction, and DetailTotalRowBuildAction goes in at position 2,
        // where the synthesis data step was added. Three actions are then appended: the period
        // start/end formula step wrapping a DetailReportFormulaProcessAction,
        // AnalysisFormulaProcessAction, and the default-value step.
        return ((ReportBaseExecutor)getAnalysisReportBaseExecutor(fundPlanSystem, report))
                .replaceAction(0, new SynthesisReportTemplateBuildAction(fundPlanSystem, report))
                .insertAction(2, new DetailTotalRowBuildAction(fundPlanSystem, report))
                .addAction(new PeriodStartEndSummaryFormulaDataProcessAction(new DetailReportFormulaProcessAction(fundPlanSystem, report)))
                .addAction(new AnalysisFormulaProcessAction(fundPlanSystem, report))
                .addAction(new ReportDataDefaultProcessAction());
    }

    /**
     * 获取综合查询导出执行器
     *
     * @param fundPlanSystem  资金计划体系
     * @param report          执行对象
     * @return IReportDataProcessExecutor
     */
    public static IReportDataProcessExecutor getSynthesisAnalysisReportExecutorForExport(FundPlanSystem fundPlanSystem, Report report, AnalysisHeader headerInfo) {
        // Position 4 counts against the finished synthesis chain, so any action added, removed or
        // reordered in the method above moves where the export action lands. Every other action
        // matches the on-screen synthesis executor, and only the export action receives the
        // header.
        return ((ReportBaseExecutor)getSynthesisAnalysisReportExecutor(fundPlanSystem, report))
                .insertAction(4, new SynthesisReportFormsExportAction(headerInfo, fundPlanSystem));
    }
}
