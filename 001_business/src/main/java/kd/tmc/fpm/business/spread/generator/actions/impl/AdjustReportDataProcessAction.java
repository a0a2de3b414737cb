/*
 * Feeds a report's source data into every calculation model of a ReportModel, using one strategy
 * per model. For each model a strategy is chosen from the report's template type: detail templates
 * use the detail strategy and all others use the adjust-fix strategy. The strategy's transfer
 * method then moves the report data into that model.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.service.AdjustFixReportDataToCalcValStrategy;
import kd.tmc.fpm.business.spread.generator.actions.service.DetailReportDataToCalcValStrategy;
import kd.tmc.fpm.business.spread.generator.actions.service.IReportDataToCalcValStrategy;

public class AdjustReportDataProcessAction implements IReportDataProcessAction {

    private ReportDataSource report;
    private FundPlanSystem system;

    public AdjustReportDataProcessAction(FundPlanSystem system, ReportDataSource report) {
        this.report = report;
        this.system = system;
    }

    @Override
    public void execute(ReportModel reportModel) {
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        for(ReportCalcModel reportCalcModel : reportCalcModelList){
            // A new strategy instance is built for each model, but the choice depends only on the
            // report's template, so every model gets the same kind of strategy.
            IReportDataToCalcValStrategy strategy = getIReportDataToCalcValStrategy();
            strategy.transfer(report, reportCalcModel);
        }
    }

    public IReportDataToCalcValStrategy getIReportDataToCalcValStrategy(){
        TemplateType templateType = this.report.getTemplate().getTemplateType();
        // The detail strategy is built with null where the adjust-fix strategy gets the report;
        // both still receive the report through transfer.
        return templateType.isDetail() ? new DetailReportDataToCalcValStrategy(system, null)
                : new AdjustFixReportDataToCalcValStrategy(system, this.report);
    }
}
