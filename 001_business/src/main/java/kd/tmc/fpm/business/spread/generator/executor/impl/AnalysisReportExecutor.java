/*
 * Builds a fixed six-action analysis chain in the constructor and runs it in order on the model
 * passed to executeAction, with no tracing. The only choice made at construction is the data step,
 * which depends on the report template's type. The SUBJECTS and ORG level display list goes only
 * to the template build action.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailReportFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailTotalRowBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessDetailAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessFixAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

public class AnalysisReportExecutor implements IReportDataProcessExecutor {

    /**
     * Filled once in the constructor; executeAction only reads it.
     */
    private List<IReportDataProcessAction> actionList;

    public AnalysisReportExecutor(FundPlanSystem fundPlanSystem, ReportDataSource report) {
        initActions(fundPlanSystem, report);
    }


    private void initActions(FundPlanSystem fundPlanSystem, ReportDataSource report) {
        actionList = new ArrayList<>(4);
        // Lists the dimension types that get level display, in this order; only
        // ReportTemplateBuildV2Action receives it.
        List<DimensionType> levelShowList = new ArrayList<>();
        levelShowList.add(DimensionType.SUBJECTS);
        levelShowList.add(DimensionType.ORG);

        actionList.add(new ReportTemplateBuildV2Action(fundPlanSystem, report, levelShowList));
        actionList.add(new ReportStructBuildAction(fundPlanSystem, report));
        actionList.add(new DetailTotalRowBuildAction(fundPlanSystem, report));
        actionList.add(getIReportDataProcessAction(fundPlanSystem, report));
        // The period start/end step wraps a DetailReportFormulaProcessAction instead of taking the
        // plan system and report directly, and it runs after the data step.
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
     * DETAIL templates get ReportDataProcessDetailAction, and every other type, including a null
     * type, gets ReportDataProcessFixAction. A report whose getTemplate() returns null makes the
     * constructor throw NullPointerException.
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
