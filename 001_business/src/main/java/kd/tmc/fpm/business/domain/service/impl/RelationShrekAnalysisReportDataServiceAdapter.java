/*
 * Picks one of two report data services when it is built, using the startmutilquery global config:
 * ShrekAnalysisReportDataService when it is true, RelationAnalysisReportDataService otherwise.
 * Every configuring method and the query are forwarded to that inner service. The add methods and
 * dynamicCalculate return the inner service rather than the adapter, so a call chain that starts
 * on the adapter continues on the inner service.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;
import kd.tmc.fpm.business.domain.service.IVirtualDimMemberProcessService;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;

public class RelationShrekAnalysisReportDataServiceAdapter  extends AbstractAnalysisReportDataService{

    /**
     * The inner service, chosen once in the constructor and never replaced.
     */
    private AbstractAnalysisReportDataService abstractAnalysisReportDataService;

    public RelationShrekAnalysisReportDataServiceAdapter(FundPlanSystem fundPlanSystem, AnalysisReport analysisReport, Set<Long> queryAllDimensionIds) {
        super(fundPlanSystem, analysisReport, queryAllDimensionIds);
        // The config is read once per adapter, so a change affects only adapters built afterwards.
        if (FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilquery")) {
            this.abstractAnalysisReportDataService=new ShrekAnalysisReportDataService(fundPlanSystem, analysisReport, queryAllDimensionIds);
        }else{
            this.abstractAnalysisReportDataService=new RelationAnalysisReportDataService(fundPlanSystem, analysisReport, queryAllDimensionIds);
        }
    }

    @Override
    public AbstractAnalysisReportDataService addDimensionMemberStrategy(IDimensionMemberStrategy iDimensionMemberStrategy) {
        return this.abstractAnalysisReportDataService.addDimensionMemberStrategy(iDimensionMemberStrategy);
    }

    @Override
    public AbstractAnalysisReportDataService addQueryConditionProcessor(QueryConditionProcessor queryConditionProcessor) {

        return this.abstractAnalysisReportDataService.addQueryConditionProcessor(queryConditionProcessor);
    }

    @Override
    public AbstractAnalysisReportDataService addVirtualDimMemberProcessService(IVirtualDimMemberProcessService virtualDimMemberProcessService) {
        return this.abstractAnalysisReportDataService.addVirtualDimMemberProcessService(virtualDimMemberProcessService);
    }

    @Override
    public AbstractAnalysisReportDataService dynamicCalculate() {
        return this.abstractAnalysisReportDataService.dynamicCalculate();
    }

    @Override
    protected List<ReportData> queryReportDataList() {
        // The query runs on the inner service's own dimension lists, strategies and processors,
        // not on the adapter's inherited state.
        return this.abstractAnalysisReportDataService.queryReportDataList();
    }
}
