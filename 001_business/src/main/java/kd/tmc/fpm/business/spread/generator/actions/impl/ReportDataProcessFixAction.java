/*
 * Fills fixed-table cells page by page. For each calc model of the report model, a fixed-table
 * strategy built on the plan system transfers the report's data into that page's cells.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.service.FixReportDataToCalcValStrategy;
import kd.tmc.fpm.business.spread.generator.actions.service.IReportDataToCalcValStrategy;

/**
 * 固定表取数：列上的指标成员决定单元格显示报表数据的哪个金额
 */
public class ReportDataProcessFixAction implements IReportDataProcessAction {

    private ReportDataSource report;
    private FundPlanSystem system;

    public ReportDataProcessFixAction(FundPlanSystem system, ReportDataSource report) {
        this.report = report;
        this.system = system;
    }

    @Override
    public void execute(ReportModel reportModel) {
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            // A fresh strategy is built for each page, so pages never share a strategy instance.
            IReportDataToCalcValStrategy strategy = new FixReportDataToCalcValStrategy(system);
            strategy.transfer(report, reportCalcModel);
        }
    }
}
