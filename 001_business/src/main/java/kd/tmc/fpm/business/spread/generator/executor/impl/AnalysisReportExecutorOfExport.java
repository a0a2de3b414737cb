/*
 * Builds the same chain as AnalysisReportExecutor with AnalysisReportFormsExportAction added as a
 * seventh action, and runs it in order on the given model. The export action sits after the
 * template-chosen data step and before the period start/end formula and default-value steps. The
 * AnalysisHeader goes only to the export action.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.AnalysisReportFormsExportAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailReportFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailTotalRowBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessDetailAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessFixAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

public class AnalysisReportExecutorOfExport implements IReportDataProcessExecutor {

    /**
     * Set once in the constructor and reused by every executeAction call.
     */
    private List<IReportDataProcessAction> actionList;

    public AnalysisReportExecutorOfExport(FundPlanSystem fundPlanSystem, ReportDataSource report, AnalysisHeader headerInfo) {
        initActions(fundPlanSystem, report, headerInfo);
    }


    private void initActions(FundPlanSystem fundPlanSystem, ReportDataSource report, AnalysisHeader header) {
        actionList = new ArrayList<>(4);
        // Shows the SUBJECTS and ORG levels, matching AnalysisReportExecutor; only the template
        // build action gets this list.
        List<DimensionType> levelShowList = new ArrayList<>();
        levelShowList.add(DimensionType.SUBJECTS);
        levelShowList.add(DimensionType.ORG);

        actionList.add(new ReportTemplateBuildV2Action(fundPlanSystem, report, levelShowList));
        actionList.add(new ReportStructBuildAction(fundPlanSystem, report));
        actionList.add(new DetailTotalRowBuildAction(fundPlanSystem, report));
        actionList.add(getIReportDataProcessAction(fundPlanSystem, report));
        // Moving this action further down the list would make it run after the formula and
        // default-value steps instead of before them.
        actionList.add(new AnalysisReportFormsExportAction(header, fundPlanSystem, report));
        actionList.add(new PeriodStartEndSummaryFormulaDataProcessAction(new DetailReportFormulaProcessAction(fundPlanSystem, report)));
        actionList.add(new ReportDataDefaultProcessAction());
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        for (IReportDataProcessAction iReportDataProcessAction : actionList) {
            iReportDataProcessAction.execute(reportModel);
        }
    }

    /**
     * Makes the same choice as AnalysisReportExecutor: DETAIL yields the detail data action, and
     * every other template type, null included, yields the fixed one. A null template throws
     * NullPointerException during construction.
     */
    private IReportDataProcessAction getIReportDataProcessAction(FundPlanSystem fundPlanSystem, ReportDataSource report) {
        TemplateType templateType = report.getTemplate().getTemplateType();
        if (templateType == TemplateType.DETAIL) {
            return new ReportDataProcessDetailAction(fundPlanSystem, report);
        } else {
            return new ReportDataProcessFixAction(fundPlanSystem, report);
        }
    }
}
