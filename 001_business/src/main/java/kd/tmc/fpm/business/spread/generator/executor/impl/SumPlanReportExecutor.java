/*
 * Assembles the chain for summed plan (summary) reports. It builds the template, then the report
 * structure, optionally paged by dimension ids. A data action is chosen by
 * ReportDataProcessActionFactory from the data source and the plan system. Period start/end
 * summary formulas follow, and a last pass handles cells that cannot be filled when comparing
 * several versions. Every action mutates one shared ReportModel in list order.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.factory.ReportDataProcessActionFactory;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataUnAbleAllDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

/**
 * 加和计划报表（汇总表）
 */
public class SumPlanReportExecutor implements IReportDataProcessExecutor {

    private List<IReportDataProcessAction> actionList;

    /**
     * Unpaged form: the structure build receives no page dimension ids.
     */
    public SumPlanReportExecutor(FundPlanSystem fundPlanSystem, ReportDataSource reportDataSource) {
        this.initActions(fundPlanSystem, reportDataSource, null);
    }

    /**
     * A null pageDimS gives the same chain as the two-argument constructor.
     */
    public SumPlanReportExecutor(FundPlanSystem fundPlanSystem, ReportDataSource reportDataSource,List<Long> pageDimS) {
        this.initActions(fundPlanSystem, reportDataSource,pageDimS);
    }

    /**
     * Only pageDimS decides the structure variant: null gives the plain build, and any non-null
     * list, even an empty one, gives the dimension-id build.
     */
    private void initActions(FundPlanSystem fundPlanSystem, ReportDataSource reportDataSource,List<Long> pageDimS){
        actionList = new ArrayList<>(5);
        Integer pageIndex=null;
        actionList.add(new ReportTemplateBuildV2Action(fundPlanSystem, reportDataSource));
        if (pageDimS==null){
            actionList.add(new ReportStructBuildAction(fundPlanSystem, reportDataSource));
        }else if(pageDimS !=null){
            actionList.add(new ReportStructBuildAction(fundPlanSystem, reportDataSource,pageDimS));
        }else {
            actionList.add(new ReportStructBuildAction(fundPlanSystem, reportDataSource,pageIndex));
        }

        // The factory is called once here, so the concrete data action is fixed at construction
        // from the data source as it stands at that moment.
        actionList.add(ReportDataProcessActionFactory.getReportDataProcessAction(reportDataSource, fundPlanSystem));

        // The period start/end summary formulas run after the data action, so they work on filled
        // values.
        actionList.add(new PeriodStartEndSummaryFormulaDataProcessAction(fundPlanSystem,reportDataSource));
        //处理多版本比较中的无法填列单元格
        actionList.add(new ReportDataUnAbleAllDataProcessAction());
    }

    /**
     * 执行每个动作
     * @param reportModel reportModel
     */
    @Override
    public void executeAction(ReportModel reportModel) {
        // Runs each action once, in order, on the same model; an exception from any action stops
        // the rest.
        for (IReportDataProcessAction iReportDataProcessAction : actionList) {
            iReportDataProcessAction.execute(reportModel);
        }
    }

}
