/*
 * Builds a fixed seven-step chain of report actions for export and runs it over a ReportModel. The
 * constructor creates every action up front from the plan system, the report data source and the
 * analysis header. executeAction later passes one model through the actions in list order. Each
 * action gets the same model instance, so each step sees whatever the steps before it left there.
 * The header goes only to SummaryFormsExportAction; the other steps take the system and data
 * source, or nothing.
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
import kd.tmc.fpm.business.spread.generator.actions.impl.FormulaProcessV3Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.MultiSumReportSummaryProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessFixAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.SummaryFormsExportAction;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

public class AnalysisReportMuiExecutorOfExport implements IReportDataProcessExecutor {
    private List<IReportDataProcessAction> actionList;

    public AnalysisReportMuiExecutorOfExport(FundPlanSystem system, ReportDataSource report, AnalysisHeader headerInfo) {
        initActions(system, report, headerInfo);
    }

    /**
     * Fills actionList in the order executeAction runs it; moving an entry changes the state of
     * the model each later action receives.
     */
    private void initActions(FundPlanSystem system, ReportDataSource report, AnalysisHeader headerInfo) {
        actionList = new ArrayList<>(4);
        // SUBJECTS then ORG, passed only to the template-building step as its list of dimension
        // types.
        List<DimensionType> levelShowList = new ArrayList<>();
        levelShowList.add(DimensionType.SUBJECTS);
        levelShowList.add(DimensionType.ORG);
        actionList.add(new ReportTemplateBuildV2Action(system, report, levelShowList));
        actionList.add(new ReportStructBuildAction(system, report));
        actionList.add(new ReportDataProcessFixAction(system, report));
        // Sits after the fix step and before both formula steps, so it works on the model as the
        // first three steps left it.
        actionList.add(new SummaryFormsExportAction(headerInfo, system));
        actionList.add(new FormulaProcessV3Action(system, report));
        actionList.add(new MultiSumReportSummaryProcessAction(system, report));
        actionList.add(new ReportDataDefaultProcessAction());
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        for (IReportDataProcessAction iReportDataProcessAction : actionList) {
            iReportDataProcessAction.execute(reportModel);
        }
    }
}
