/*
 * Loads report data for a synthesis analysis through the Shrek query path of the report-data
 * service. Both query overrides build a ShrekReportDataQueryDTO with the effect flag TRUE, the
 * main table, the plan system, the query-all dimension ids and dynamic calculation. They then run
 * the registered processors and return an empty list if needSearch was cleared. The only
 * difference between them is that the all-dimension variant also sets queryAllDimData. Unlike the
 * relational service, no 0 members are padded in; queryAllDimensionIds travels on the DTO instead.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ShrekReportDataQueryDTO;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class SynthesisShrekAnalysisReportDataService extends AbstractAnalysisReportDataService {

    private final IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);


    public SynthesisShrekAnalysisReportDataService(FundPlanSystem fundPlanSystem, AnalysisReport analysisReport, Set<Long> queryAllDimensionIds) {
        super(fundPlanSystem,analysisReport,queryAllDimensionIds);
        // The logging processor is registered here so that it runs as one of the processors in
        // beforeSearch.
        addQueryConditionProcessor(new ShrekQueryConditionLogProcessorImpl());
    }

    @Override
    protected List<ReportData> queryReportDataList() {
        // The no-argument variant yields null rather than an empty list.
        return null;
    }

    @Override
    protected List<ReportData> queryReportDataList(Long reportTypeId, Long orgId, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        ShrekReportDataQueryDTO queryDTO = new ShrekReportDataQueryDTO();
        queryDTO.setReportTypeId(reportTypeId);
        queryDTO.setOrgId(orgId);
        queryDTO.setDimIdList(dimensionList);
        // The values are passed as dimValIdList, so the logging processor prints them as ids and
        // not as member names.
        queryDTO.setDimValIdList(dimValList);
        queryDTO.setMainTable(true);
        // TRUE is only the starting value, because a processor such as
        // SynthesisShrekQueryConditionProcessor replaces it with null plus a list of effect flags.
        queryDTO.setEffectFlag(Boolean.TRUE);
        queryDTO.setSystem(fundPlanSystem);
        // Dimensions listed here are sent as-is on the DTO and are not padded with member 0.
        queryDTO.setQueryAllDimensionIds(queryAllDimensionIds);
        queryDTO.setDynamicCalculate(true);
        // needSearch must be read after the processors have run, because they may clear it.
        beforeSearch(queryDTO);
        if (!queryDTO.isNeedSearch()) {
            return new ArrayList<>();
        }
        List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportDataByShrek(queryDTO);
        return ReportHelper.convert(resultList);
    }

    @Override
    protected List<ReportData> queryAllDimReportDataList(Long reportTypeId, Long orgId, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        ShrekReportDataQueryDTO queryDTO = new ShrekReportDataQueryDTO();
        queryDTO.setReportTypeId(reportTypeId);
        queryDTO.setOrgId(orgId);
        queryDTO.setDimIdList(dimensionList);
        queryDTO.setDimValIdList(dimValList);
        queryDTO.setMainTable(true);
        queryDTO.setEffectFlag(Boolean.TRUE);
        queryDTO.setSystem(fundPlanSystem);
        queryDTO.setQueryAllDimensionIds(queryAllDimensionIds);
        queryDTO.setDynamicCalculate(true);
        // This flag is the only field that sets this method apart from queryReportDataList.
        queryDTO.setQueryAllDimData(true);
        beforeSearch(queryDTO);
        if (!queryDTO.isNeedSearch()) {
            return new ArrayList<>();
        }
        List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportDataByShrek(queryDTO);
        return ReportHelper.convert(resultList);
    }
}
