/*
 * Runs the fund-position analysis chain over a ReportModel: seven actions built once in the
 * constructor and executed in list order by executeAction. Unlike the plan and summary chains, it
 * calls the template step's two-argument constructor with no dimension list. It adds a
 * subject-flow step right after the template and uses position-specific formula and analysis
 * steps. The period start balance passed in goes only to PositionAnalysisBuildAction.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PositionAnalysisBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PositionFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessFixAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.SubjectFlowBuildAction;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

public class AnalysisReportPositionExecutor implements IReportDataProcessExecutor {

    private List<IReportDataProcessAction> actionList;

    public AnalysisReportPositionExecutor(FundPlanSystem system, ReportDataSource report, PeriodStartBalance balanceResult) {
        initActions(system, report, balanceResult);
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        for (IReportDataProcessAction iReportDataProcessAction : actionList) {
            iReportDataProcessAction.execute(reportModel);
        }
    }

    /**
     * balanceResult is fixed when the chain is built; later executeAction calls reuse the same
     * action instance and take no new balance.
     */
    private void initActions(FundPlanSystem system, ReportDataSource report, PeriodStartBalance balanceResult) {
        actionList = new ArrayList<>(7);
        actionList.add(new ReportTemplateBuildV2Action(system, report));
        actionList.add(new SubjectFlowBuildAction(system, report));
        actionList.add(new ReportStructBuildAction(system, report));
        actionList.add(new ReportDataProcessFixAction(system, report));
        actionList.add(new PositionFormulaProcessAction(system, report));
        // Runs after the position formula step and before the default step, so it sees the model
        // after the formulas have been applied.
        actionList.add(new PositionAnalysisBuildAction(system, balanceResult));
        actionList.add(new ReportDataDefaultProcessAction());
    }
}
