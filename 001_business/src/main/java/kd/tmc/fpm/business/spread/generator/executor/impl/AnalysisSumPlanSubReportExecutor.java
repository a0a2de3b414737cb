/*
 * Runs the summary-plan sub-report chain over a ReportModel: template, structure, fix, formula and
 * default steps, built once in the constructor and applied in list order by executeAction. It is
 * the plan-execution chain with FormulaProcessV3Action in place of the period start-end formula
 * step, and it has no export step or header.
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
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataDefaultProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessFixAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

public class AnalysisSumPlanSubReportExecutor implements IReportDataProcessExecutor {

    private List<IReportDataProcessAction> actionList;

    public AnalysisSumPlanSubReportExecutor(FundPlanSystem system, ReportDataSource report) {
        initActions(system, report);
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        for (IReportDataProcessAction iReportDataProcessAction : actionList) {
            iReportDataProcessAction.execute(reportModel);
        }
    }

    /**
     * Order matters because every action works on the same model: the formula step runs after the
     * fix step and before the default step.
     */
    private void initActions(FundPlanSystem system, ReportDataSource report) {
        actionList = new ArrayList<>(4);
        // SUBJECTS then ORG again, passed only to the template step.
        List<DimensionType> levelShowList = new ArrayList<>();
        levelShowList.add(DimensionType.SUBJECTS);
        levelShowList.add(DimensionType.ORG);
        actionList.add(new ReportTemplateBuildV2Action(system, report, levelShowList));
        actionList.add(new ReportStructBuildAction(system, report));
        actionList.add(new ReportDataProcessFixAction(system, report));
        actionList.add(new FormulaProcessV3Action(system, report));
        actionList.add(new ReportDataDefaultProcessAction());
    }
}
