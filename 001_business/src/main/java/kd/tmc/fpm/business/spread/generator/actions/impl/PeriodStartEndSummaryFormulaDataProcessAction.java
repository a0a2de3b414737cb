/*
 * Runs a formula step and then resets the cross-period total cells of period start and end
 * subjects through a PeriodStartEndSummaryFormulaProcessAction bound to the same system and
 * report. When that action is itself the formula step, it runs only once.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

/**
 * 公式处理加期初期末合计处理：先执行给定的公式处理，再按期初期末规则重置期初期末科目的跨期间合计单元格
 * （期初取首期、期末取末期，有明细期间时按所选期间取明细期间的值）。
 */
public class PeriodStartEndSummaryFormulaDataProcessAction implements IReportDataProcessAction {

    /**
     * 公式处理
     */
    private FormulaProcessV3Action formulaProcessAction;

    /**
     * 期初期末合计处理
     */
    private PeriodStartEndSummaryFormulaProcessAction periodStartEndAction;

    public PeriodStartEndSummaryFormulaDataProcessAction(FormulaProcessV3Action formulaProcessAction) {
        this.formulaProcessAction = formulaProcessAction;
        // Reuses the formula action's system and report so both steps work on the same plan system
        // and data.
        this.periodStartEndAction = new PeriodStartEndSummaryFormulaProcessAction(formulaProcessAction.system, formulaProcessAction.report);
    }

    /**
     * 公式处理本身即按期初期末规则处理
     */
    public PeriodStartEndSummaryFormulaDataProcessAction(FundPlanSystem system, ReportDataSource report) {
        this.periodStartEndAction = new PeriodStartEndSummaryFormulaProcessAction(system, report);
        this.formulaProcessAction = this.periodStartEndAction;
    }

    @Override
    public void execute(ReportModel reportModel) {
        formulaProcessAction.execute(reportModel);
        // This is a reference check. After the second constructor both fields hold one object
        // whose execute has already applied the start and end rules, so a second pass is skipped.
        if (formulaProcessAction != periodStartEndAction) {
            periodStartEndAction.processPeriodStartEndSummary(reportModel);
        }
    }
}
