/*
 * Runs the execution-bias analysis chain over a ReportModel inside a tracing span. The constructor
 * builds five actions and picks the structure-split step's constructor by whether page dimension
 * IDs were given. executeAction opens one span named after this class and tags it with each
 * action's simple class name just before running that action. The span is closed when the loop
 * ends. This chain uses ReportDataProcessV2Action and ExecBiasExtProcessAction where the other
 * analysis chains use the fix and default steps.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ExecBiasExtProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.FormulaProcessV3Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessV2Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructSplitBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

/**
 * 执行偏差分析报表展示
 */
public class ExecBiasAnalysisDataProcessExecutor implements IReportDataProcessExecutor {

    private List<IReportDataProcessAction> actionList;

    public ExecBiasAnalysisDataProcessExecutor(FundPlanSystem system, ReportDataSource report, List<Long> pageDimS) {
        initActions(system, report, pageDimS);
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        // try-with-resources closes the span even if an action throws; because each tag is added
        // before execute, the last tag names the action that failed.
        try(IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(ExecBiasAnalysisDataProcessExecutor.class.getSimpleName())){
            for (IReportDataProcessAction iReportDataProcessAction : actionList) {
                span.addTag(iReportDataProcessAction.getClass().getSimpleName());
                iReportDataProcessAction.execute(reportModel);
            }
        }
    }

    private void initActions(FundPlanSystem system, ReportDataSource report, List<Long> pageDimS) {
        actionList = new ArrayList<>(5);
        actionList.add(new ReportTemplateBuildV2Action(system, report));
        // A null pageDimS selects the two-argument constructor; any non-null list, even an empty
        // one, is passed through.
        if(pageDimS == null){
            actionList.add(new ReportStructSplitBuildAction(system, report));
        }else {
            actionList.add(new ReportStructSplitBuildAction(system, report, pageDimS));
        }
        // The third argument is always true in this chain.
        actionList.add(new ReportDataProcessV2Action(system, report, true));
        actionList.add(new FormulaProcessV3Action(system, report));
        actionList.add(new ExecBiasExtProcessAction());
    }
}
