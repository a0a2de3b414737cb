/*
 * Runs a three-step chain for import: an export-template build, a structure-split build and a
 * form-header import step. The steps are created once from the plan system and data source, then
 * applied in order to a ReportModel by executeAction. The chain has no data fix, formula or
 * default step, so the model is processed only by these three actions.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ExportTemplateBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportFormHeaderImportAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructSplitBuildAction;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

public class ReportDataExecutorOfImport implements IReportDataProcessExecutor {

    private List<IReportDataProcessAction> actionList;

    public ReportDataExecutorOfImport(FundPlanSystem system, ReportDataSource report) {
        initActions(system, report);
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        for (IReportDataProcessAction iReportDataProcessAction : actionList) {
            iReportDataProcessAction.execute(reportModel);
        }
    }

    /**
     * Order matters: the header import step sees the model only after both build steps have run.
     */
    private void initActions(FundPlanSystem system, ReportDataSource report) {
        actionList = new ArrayList<>(5);
        actionList.add(new ExportTemplateBuildAction(system, report));
        actionList.add(new ReportStructSplitBuildAction(system, report));
        actionList.add(new ReportFormHeaderImportAction(system, report));
    }
}
