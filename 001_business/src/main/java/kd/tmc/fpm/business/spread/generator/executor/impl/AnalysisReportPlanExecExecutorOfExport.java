/*
 * Export variant of the plan-execution analysis chain: it has the same steps as
 * AnalysisReportPlanExecExecutor plus PlanExecFormsExportAction, which takes the analysis header.
 * The constructor builds all six actions once. executeAction then runs them in list order over one
 * ReportModel, each seeing the model as the previous one left it. Each executor instance owns its
 * own action list.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PlanExecFormsExportAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessFixAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

public class AnalysisReportPlanExecExecutorOfExport implements IReportDataProcessExecutor {

    private List<IReportDataProcessAction> actionList;

    public AnalysisReportPlanExecExecutorOfExport(FundPlanSystem system, ReportDataSource report, AnalysisHeader headerInfo) {
        initActions(system, report,headerInfo);
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        for (IReportDataProcessAction iReportDataProcessAction : actionList) {
            iReportDataProcessAction.execute(reportModel);
        }
    }

    /**
     * The export step is fourth, after the template, structure and fix steps and before the period
     * start-end formula and default steps; moving it changes which of those changes it sees.
     */
    private void initActions(FundPlanSystem system, ReportDataSource report, AnalysisHeader headerInfo) {
        actionList = new ArrayList<>(4);
        // Same SUBJECTS-then-ORG list as the non-export chain, passed only to the template step.
        List<DimensionType> levelShowList = new ArrayList<>();
        levelShowList.add(DimensionType.SUBJECTS);
        levelShowList.add(DimensionType.ORG);
        actionList.add(new ReportTemplateBuildV2Action(system, report, levelShowList));
        actionList.add(new ReportStructBuildAction(system, report));
        actionList.add(new ReportDataProcessFixAction(system, report));
        actionList.add(new PlanExecFormsExportAction(headerInfo, system));
        actionList.add(new PeriodStartEndSummaryFormulaProcessAction(system, report));
        actionList.add(new ReportDataDefaultProcessAction());
    }
}
