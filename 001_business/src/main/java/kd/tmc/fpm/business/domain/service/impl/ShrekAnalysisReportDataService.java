/*
 * Queries report data through the Shrek path of the report data query service. Unlike the
 * relational path, this query also receives the fund plan system, the ids of all queried
 * dimensions and the dynamic-calculation flag.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ShrekReportDataQueryDTO;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.converter.ReportPoConverter;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class ShrekAnalysisReportDataService extends AbstractAnalysisReportDataService {

    private IReportDataQueryService reportDataQueryService= FpmServiceFactory.getBizService(IReportDataQueryService.class);

    public ShrekAnalysisReportDataService(FundPlanSystem fundPlanSystem, AnalysisReport analysisReport, Set<Long> queryAllDimensionIds) {
        super(fundPlanSystem, analysisReport, queryAllDimensionIds);
        // Registers the Shrek log processor on this service itself.
        addQueryConditionProcessor(new ShrekQueryConditionLogProcessorImpl());
    }

    @Override
    protected List<ReportData> queryReportDataList() {
        ShrekReportDataQueryDTO queryDTO = new ShrekReportDataQueryDTO();
        queryDTO.setDimIdList(this.dimensionList);
        queryDTO.setDimValIdList(this.dimValList);
        queryDTO.setMainTable(true);
        queryDTO.setEffectFlag(true);
        queryDTO.setSystem(this.fundPlanSystem);
        queryDTO.setQueryAllDimensionIds(this.queryAllDimensionIds);
        queryDTO.setDynamicCalculate(this.dynamicCalculate);
        // No empty or custom members are added before this query, unlike in the relational
        // service.
        beforeSearch(queryDTO);
        List<ReportDataQueryResult>  resultList=reportDataQueryService.queryReportDataByShrek(queryDTO);
        List<ReportData> reportDataList=this.analysisReport.getReportDataList();
        // Converted results, mapped against the template's dimensions, are appended to the
        // analysis report's own data list, and that same list is returned. Each call therefore
        // adds to it, and anything already in the list is returned as well.
        reportDataList.addAll(ReportPoConverter.convertReportData(resultList,analysisReport.getTemplate().getAllTemplateDim()));
        return reportDataList;
    }
}
