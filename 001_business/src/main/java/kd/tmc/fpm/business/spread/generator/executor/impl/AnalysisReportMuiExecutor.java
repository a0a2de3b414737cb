/*
 * Builds a six-action analysis chain and runs it in order on the given model, without tracing.
 * Unlike AnalysisReportExecutor, it uses the fixed data action whatever the template type and has
 * no detail total row step. It runs FormulaProcessV3Action and then
 * MultiSumReportSummaryProcessAction before the default-value step.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.FormulaProcessV3Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.MultiSumReportSummaryProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessFixAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

public class AnalysisReportMuiExecutor implements IReportDataProcessExecutor {

    private List<IReportDataProcessAction> actionList;

    public AnalysisReportMuiExecutor(FundPlanSystem fundPlanSystem, ReportDataSource report) {
        initActions(fundPlanSystem, report);
    }


    private void initActions(FundPlanSystem fundPlanSystem, ReportDataSource report) {
        actionList = new ArrayList<>(4);
        // Uses the same SUBJECTS and ORG level display list as the other analysis executors, and
        // only the template build action receives it.
        List<DimensionType> levelShowList = new ArrayList<>();
        levelShowList.add(DimensionType.SUBJECTS);
        levelShowList.add(DimensionType.ORG);

        actionList.add(new ReportTemplateBuildV2Action(fundPlanSystem, report, levelShowList));
        actionList.add(new ReportStructBuildAction(fundPlanSystem, report));
        // There is no template-type check here, so DETAIL templates also go through
        // ReportDataProcessFixAction.
        actionList.add(new ReportDataProcessFixAction(fundPlanSystem, report));
        actionList.add(new FormulaProcessV3Action(fundPlanSystem, report));
        // Runs after the V3 formula step and before the default-value step; swapping these would
        // make the summary step run before the formula step.
        actionList.add(new MultiSumReportSummaryProcessAction(fundPlanSystem, report));
        actionList.add(new ReportDataDefaultProcessAction());
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        for (IReportDataProcessAction iReportDataProcessAction : actionList) {
            iReportDataProcessAction.execute(reportModel);
        }
    }

}
