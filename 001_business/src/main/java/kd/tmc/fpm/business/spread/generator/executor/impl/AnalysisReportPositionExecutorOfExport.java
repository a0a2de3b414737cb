/*
 * Export variant of the fund-position chain: it matches AnalysisReportPositionExecutor step for
 * step and adds FundPosFormsExportAction, which receives the analysis header and plan system. The
 * constructor builds the eight actions once from the system, data source, period start balance and
 * header. executeAction then applies them in order to one ReportModel, so each step sees the model
 * as earlier steps left it. A thrown exception stops the remaining steps.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.FundPosFormsExportAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PositionAnalysisBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PositionFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessFixAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.SubjectFlowBuildAction;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

public class AnalysisReportPositionExecutorOfExport implements IReportDataProcessExecutor {

    private List<IReportDataProcessAction> actionList;

    /**
     * All four arguments are used at construction; the executor itself keeps only the resulting
     * action list.
     */
    public AnalysisReportPositionExecutorOfExport(FundPlanSystem system, ReportDataSource report, PeriodStartBalance balanceResult, AnalysisHeader headerInfo) {
        initActions(system, report, balanceResult, headerInfo);
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        for (IReportDataProcessAction iReportDataProcessAction : actionList) {
            iReportDataProcessAction.execute(reportModel);
        }
    }

    private void initActions(FundPlanSystem system, ReportDataSource report, PeriodStartBalance balanceResult, AnalysisHeader headerInfo) {
        actionList = new ArrayList<>(7);
        actionList.add(new ReportTemplateBuildV2Action(system, report));
        actionList.add(new SubjectFlowBuildAction(system, report));
        actionList.add(new ReportStructBuildAction(system, report));
        actionList.add(new ReportDataProcessFixAction(system, report));
        // The export step runs after the fix step but before the position formula and position
        // analysis steps, so it sees the model before those two have run.
        actionList.add(new FundPosFormsExportAction(headerInfo, system));
        actionList.add(new PositionFormulaProcessAction(system, report));
        actionList.add(new PositionAnalysisBuildAction(system, balanceResult));
        actionList.add(new ReportDataDefaultProcessAction());
    }
}
