/*
 * Assembles the export chain for summed plan (summary) reports. It has the same template,
 * structure, factory-chosen data and period-summary steps as SumPlanReportExecutor. In addition,
 * it adds a header export step between the data fill and the period summary formulas. The chain
 * ends with the pass over cells that cannot be filled in multi-version comparison. All actions run
 * in list order over one shared ReportModel.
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
import kd.tmc.fpm.business.spread.generator.actions.impl.SumPlanReportFormsExportAction;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

/**
 * 加和计划报表（汇总表）
 */
public class SumPlanReportExecutorOfExport implements IReportDataProcessExecutor {

    private List<IReportDataProcessAction> actionList;

    /**
     * The only constructor. A null pageDimS selects the unpaged structure build.
     */
    public SumPlanReportExecutorOfExport(FundPlanSystem fundPlanSystem, ReportDataSource reportDataSource,List<Long> pageDimS) {
        this.initActions(fundPlanSystem, reportDataSource,pageDimS);
    }


    /**
     * The structure variant depends only on whether pageDimS is null: null gives the plain build,
     * and any list, even an empty one, gives the dimension-id build.
     */
    private void initActions(FundPlanSystem fundPlanSystem, ReportDataSource reportDataSource,List<Long> pageDimS){
        actionList = new ArrayList<>(5);
        actionList.add(new ReportTemplateBuildV2Action(fundPlanSystem, reportDataSource));

        Integer pageIndex=null;
        if (pageDimS==null){
            actionList.add(new ReportStructBuildAction(fundPlanSystem, reportDataSource));
        }else if(pageDimS !=null){
            actionList.add(new ReportStructBuildAction(fundPlanSystem, reportDataSource,pageDimS));
        }else {
            actionList.add(new ReportStructBuildAction(fundPlanSystem, reportDataSource,pageIndex));
        }

        // The data action is chosen once by the factory from the data source and the plan system,
        // and then stays fixed for this executor.
        actionList.add(ReportDataProcessActionFactory.getReportDataProcessAction(reportDataSource, fundPlanSystem));

        //处理全部表头
        actionList.add(new SumPlanReportFormsExportAction(fundPlanSystem, reportDataSource));

        // Period summary formulas run after both the data fill and the header export step.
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
        // Executes all six actions in sequence on the same model; the first exception ends the
        // run.
        for (IReportDataProcessAction iReportDataProcessAction : actionList) {
            iReportDataProcessAction.execute(reportModel);
        }
    }

}
