/*
 * Runs a five-step action chain over a ReportModel for the plan-execution analysis view, with no
 * header or export step. The constructor builds the chain once from the plan system and data
 * source. Each executeAction call then walks it in order against the caller's model, reusing the
 * same action instances on every call.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessFixAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

public class AnalysisReportPlanExecExecutor implements IReportDataProcessExecutor {

    private List<IReportDataProcessAction> actionList;

    public AnalysisReportPlanExecExecutor(FundPlanSystem system, ReportDataSource report) {
        initActions(system, report);
    }

    /**
     * Runs the actions one by one on the same model; an exception from any action ends the loop,
     * so the actions after it are skipped for that call.
     */
    @Override
    public void executeAction(ReportModel reportModel) {
        for (IReportDataProcessAction iReportDataProcessAction : actionList) {
            iReportDataProcessAction.execute(reportModel);
        }
    }

    private void initActions(FundPlanSystem system, ReportDataSource report) {
        actionList = new ArrayList<>(4);
        List<DimensionType> levelShowList = new ArrayList<>();
        levelShowList.add(DimensionType.SUBJECTS);
        levelShowList.add(DimensionType.ORG);
        actionList.add(new ReportTemplateBuildV2Action(system, report, levelShowList));
        actionList.add(new ReportStructBuildAction(system, report));
        actionList.add(new ReportDataProcessFixAction(system, report));
        // Placed between the fix step and the default step; this is the only step that differs
        // from the summary sub-report chain, which uses FormulaProcessV3Action here.
        actionList.add(new PeriodStartEndSummaryFormulaProcessAction(system, report));
        actionList.add(new ReportDataDefaultProcessAction());
    }
}
