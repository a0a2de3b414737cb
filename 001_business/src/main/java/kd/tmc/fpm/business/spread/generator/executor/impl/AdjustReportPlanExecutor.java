/*
 * Runs the plan-change report pipeline. The constructor fixes an ordered list of seven actions
 * once, and each executeAction call passes the same ReportModel instance through all of them in
 * order inside one tracing span. Template, dimension and structure building come first, then the
 * adjustment data step, then the two plan-change formula actions and the special action.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.AdjustReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PlanChangeFormulaAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PlanChangeFormulaProcessV3Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.PlanChangeSpecialAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTplVimDimBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

public class AdjustReportPlanExecutor implements IReportDataProcessExecutor {

    /**
     * Built once per instance and reused by every executeAction call, so the same action objects
     * run again on each model.
     */
    private List<IReportDataProcessAction> actionList;

    public AdjustReportPlanExecutor(FundPlanSystem fundPlanSystem, ReportDataSource report) {
        initActions(fundPlanSystem, report, null);
    }

    public AdjustReportPlanExecutor(FundPlanSystem fundPlanSystem, ReportDataSource report, List<Long> pageDimS) {
        initActions(fundPlanSystem, report, pageDimS);
    }

    /**
     * Only pageDimS decides the struct build step. Null selects the constructor without page
     * dimensions, and any non-null list, even an empty one, selects the page-dimension
     * constructor.
     */
    private void initActions(FundPlanSystem fundPlanSystem, ReportDataSource report, List<Long> pageDimS) {
        actionList = new ArrayList<>(5);
        actionList.add(new ReportTemplateBuildV2Action(fundPlanSystem, report));
        actionList.add(new ReportTplVimDimBuildV2Action(fundPlanSystem, report));
        if (pageDimS == null) {
            actionList.add(new ReportStructBuildAction(fundPlanSystem, report));
        } else if (pageDimS != null) {
            actionList.add(new ReportStructBuildAction(fundPlanSystem, report, pageDimS));
        }
        actionList.add(new AdjustReportDataProcessAction(fundPlanSystem, report));
        actionList.add(new PlanChangeFormulaProcessV3Action(fundPlanSystem, report));
        actionList.add(new PlanChangeFormulaAction(fundPlanSystem, report));
        actionList.add(new PlanChangeSpecialAction(fundPlanSystem, report));
    }


    @Override
    public void executeAction(ReportModel reportModel) {
        // Try-with-resources closes the span even when an action throws. The exception then
        // propagates and the remaining actions do not run.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(this.getClass().getName());) {
            for (IReportDataProcessAction iReportDataProcessAction : actionList) {
                // The tag is added before the action runs, so a failing action's class name is
                // already on the span.
                span.addTag(String.format("%s_Action", iReportDataProcessAction.getClass().getName()));
                iReportDataProcessAction.execute(reportModel);
            }
        }
    }
}
