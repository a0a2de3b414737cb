/*
 * Turns the report data source into values on each calculation model of the report model, picking
 * a transfer strategy from the template type. The three constructors set different optional
 * inputs. The split flag only matters for fixed templates. The value-fetch service is only handed
 * to the detail strategy. `execute` asks for a fresh strategy for every calculation model and lets
 * it move the data from `report` into that model.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.service.DetailReportDataToCalcValStrategy;
import kd.tmc.fpm.business.spread.generator.actions.service.FixReportDataToCalcValSplitStrategy;
import kd.tmc.fpm.business.spread.generator.actions.service.FixReportDataToCalcValStrategy;
import kd.tmc.fpm.business.spread.generator.actions.service.IReportDataToCalcValStrategy;
import kd.tmc.fpm.business.spread.generator.actions.service.ReportDataGetValService;

/**
 * 按模板类型选择策略，将报表数据转入计算模型
 *
 */
public class ReportDataProcessV2Action implements IReportDataProcessAction {
    private ReportDataSource report;
    private FundPlanSystem system;

    /**
     * Stays null unless the service-taking constructor is used, and is passed unchanged to the
     * detail strategy.
     */
    private ReportDataGetValService getValService;

    /**
     * Defaults to false, so only the boolean constructor can select the split strategy for fixed
     * templates.
     */
    private boolean isSplit;

    public ReportDataProcessV2Action(FundPlanSystem system, ReportDataSource report){
        this.report = report;
        this.system = system;
    }

    public ReportDataProcessV2Action(FundPlanSystem system, ReportDataSource report, ReportDataGetValService getValService){
        this.report = report;
        this.system = system;
        this.getValService = getValService;
    }

    public ReportDataProcessV2Action(FundPlanSystem system, ReportDataSource report, boolean isSplit){

        this.report = report;
        this.system = system;
        this.isSplit = isSplit;
    }

    /**
     * Each calculation model gets its own newly built strategy, all reading the same shared
     * `report`.
     */
    @Override
    public void execute(ReportModel reportModel) {
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        for(ReportCalcModel reportCalcModel : reportCalcModelList){
            IReportDataToCalcValStrategy strategy = getIReportDataToCalcValStrategy();
            strategy.transfer(report, reportCalcModel);
        }
    }



    /**
     * The choice depends only on the template type and `isSplit`, so every call for the same
     * action returns the same kind of strategy.
     */
    public IReportDataToCalcValStrategy getIReportDataToCalcValStrategy(){
        TemplateType templateType = this.report.getTemplate().getTemplateType();
        if(templateType == TemplateType.FIXED){
            return this.isSplit ? new FixReportDataToCalcValSplitStrategy(this.system) : new FixReportDataToCalcValStrategy(this.system);
        }
        // Any template type other than FIXED, including null, falls through to the detail
        // strategy.
        return new DetailReportDataToCalcValStrategy(this.system, this.getValService);
    }
}
