/*
 * Queries report data for an analysis report through the relational report data query service. A
 * processor registered in the constructor logs the query conditions just before the search.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class RelationAnalysisReportDataService  extends AbstractAnalysisReportDataService{

    private IReportDataQueryService reportDataQueryService= FpmServiceFactory.getBizService(IReportDataQueryService.class);

    public RelationAnalysisReportDataService(FundPlanSystem fundPlanSystem, AnalysisReport analysisReport, Set<Long> queryAllDimensionIds) {
        super(fundPlanSystem, analysisReport, queryAllDimensionIds);
        // The log processor is registered on this service itself, so it is in place before any
        // query runs.
        this.addQueryConditionProcessor(new RelationQueryConditionLogProcessorImpl());
    }

    @Override
    protected List<ReportData> queryReportDataList() {
        ReportDataQueryObject queryDTO = new ReportDataQueryObject();
        queryDTO.setDimIdList(this.dimensionList);
        queryDTO.setDimValList(this.dimValList);
        queryDTO.setMainTable(true);
        queryDTO.setEffectFlag(true);
        // These two steps run after the dimension and value lists are handed to queryDTO, and
        // before beforeSearch and the query call.
        addEmptyMemberIfNeed();
        // 增加自定义成员
        addCustomMemberIfNeed();
        beforeSearch(queryDTO);
        // Dimension names and their member values are logged in the same order as the query lists.
        logger.info("查询维度:{}，查询维度的成员：{}", this.dimensionList.stream().map(Dimension::getName).collect(Collectors.toList()), this.dimValList);
        List<ReportDataQueryResult> reportDataQueryResults = this.reportDataQueryService.queryReportData(queryDTO);
        // The result is whatever ReportHelper.convert returns; unlike the Shrek service, nothing
        // is added to the analysis report's own data list here.
        return ReportHelper.convert(reportDataQueryResults);
    }

}
