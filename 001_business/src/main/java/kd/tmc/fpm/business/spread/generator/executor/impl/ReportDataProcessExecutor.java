/*
 * Builds a fixed, ordered chain of report actions once at construction, then runs that chain on
 * one ReportModel inside a trace span. The three constructors differ only in how the
 * structure-split step is paged: no paging, a list of page dimension ids, or a page index. Every
 * action gets the same fund plan system and data source and mutates the shared model in turn.
 * Later steps therefore rely on what earlier ones wrote: formula handling needs the template, the
 * split rows, the total rows and the filled data to exist first.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailReportFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailTotalRowBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessV2Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructSplitBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

public class ReportDataProcessExecutor implements IReportDataProcessExecutor {

    /**
     * Ordered action chain filled by initActions; executeAction walks it front to back, so list
     * position is execution order.
     */
    private List<IReportDataProcessAction> actionList;

    public ReportDataProcessExecutor(FundPlanSystem fundPlanSystem, ReportDataSource reportDataSource, boolean isSmartVersion) {
        initActions(fundPlanSystem, reportDataSource, null, null, isSmartVersion);
    }

    /**
     * A null pageDimS here falls through to the unpaged split, because initActions then sees both
     * paging arguments as null.
     */
    public ReportDataProcessExecutor(FundPlanSystem fundPlanSystem, ReportDataSource reportDataSource,List<Long> pageDimS, boolean isSmartVersion) {
        initActions(fundPlanSystem, reportDataSource, pageDimS, null, isSmartVersion);
    }

    /**
     * A null pageIndex here falls through to the unpaged split, the same as the first constructor.
     */
    public ReportDataProcessExecutor(FundPlanSystem fundPlanSystem, ReportDataSource reportDataSource, Integer pageIndex, boolean isSmartVersion) {
        initActions(fundPlanSystem, reportDataSource, null, pageIndex, isSmartVersion);
    }


    /**
     * pageDimS is checked before pageIndex, so if both were non-null the dimension-id split would
     * win. For example, pageDimS=[7L] with pageIndex=2 builds the pageDimS variant, and both null
     * builds the plain split.
     */
    private void initActions(FundPlanSystem fundPlanSystem, ReportDataSource reportDataSource, List<Long> pageDimS,Integer pageIndex, boolean isSmartVersion){
        actionList = new ArrayList<>(5);
        actionList.add(new ReportTemplateBuildV2Action(fundPlanSystem, reportDataSource));
        if (pageDimS==null && pageIndex==null){
            actionList.add(new ReportStructSplitBuildAction(fundPlanSystem, reportDataSource));
        }else if(pageDimS != null){
            actionList.add(new ReportStructSplitBuildAction(fundPlanSystem, reportDataSource,pageDimS));
        }else {
            actionList.add(new ReportStructSplitBuildAction(fundPlanSystem, reportDataSource,pageIndex));
        }

        //模板生成之后且报表数据生成之前，增加明细行（合计）生成，避免明细报表行内公式处理无法正确解析
        actionList.add(new DetailTotalRowBuildAction(fundPlanSystem, reportDataSource));

        // Data filling runs only after the template, the split rows and the total rows are in
        // place. The final step hands a detail formula action to the period start/end summary
        // action, so that formula work comes after the data is filled.
        actionList.add(new ReportDataProcessV2Action(fundPlanSystem,reportDataSource, true));
        actionList.add(new PeriodStartEndSummaryFormulaDataProcessAction(new DetailReportFormulaProcessAction(fundPlanSystem, reportDataSource)));
    }

    /**
     * 执行每个动作
     * @param reportModel reportModel
     */
    @Override
    public void executeAction(ReportModel reportModel) {
        // Try-with-resources closes the span even when an action throws. Such an exception stops
        // the loop, so the later actions never touch the model.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(ReportDataProcessExecutor.class.getSimpleName())){
            for (IReportDataProcessAction iReportDataProcessAction : actionList) {
                // Each action's class name is tagged on the span before it runs, so the tags show
                // how far the chain got.
                span.addTag(iReportDataProcessAction.getClass().getSimpleName());
                iReportDataProcessAction.execute(reportModel);
            }
        }
    }

}
