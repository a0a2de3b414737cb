/*
 * Loads report data for a synthesis analysis through the relational report-data query service. The
 * constructor registers a logging condition processor with the base class. The query method pads
 * the dimension values, builds a ReportDataQueryObject and runs the registered processors through
 * beforeSearch. It returns an empty list when a processor has cleared needSearch; otherwise it
 * queries and converts the results to ReportData. The all-dimension variant takes the same path.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class SynthesisRelationAnalysisReportDataService extends AbstractAnalysisReportDataService {

    /**
     * The service is looked up from the factory once, when the instance is created.
     */
    private final IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);

    public SynthesisRelationAnalysisReportDataService(FundPlanSystem fundPlanSystem, AnalysisReport analysisReport, Set<Long> queryAllDimensionIds) {
        super(fundPlanSystem, analysisReport, queryAllDimensionIds);
        addQueryConditionProcessor(new RelationQueryConditionLogProcessorImpl());
    }


    @Override
    protected List<ReportData> queryReportDataList(Long reportTypeId, Long orgId, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        //需查询全部数据的非系统维度，补充成员 0
        if (EmptyUtil.isNoEmpty(queryAllDimensionIds)) {
            // Member 0 is appended to the values of each non-system dimension whose id is in
            // queryAllDimensionIds. For example, values [3, 4] become [3, 4, 0]. This edits the
            // caller's lists in place, so they must be mutable and aligned by index with
            // dimensionList. Passing the same lists twice adds 0 twice.
            for (int i = 0; i < dimensionList.size(); i++) {
                Dimension dimension = dimensionList.get(i);
                if (!dimension.getDimType().isSystemDim() && queryAllDimensionIds.contains(dimension.getId())) {
                    dimValList.get(i).add(0L);
                }
            }
        }
        ReportDataQueryObject queryDTO = new ReportDataQueryObject();
        queryDTO.setDimIdList(dimensionList);
        queryDTO.setDimValList(dimValList);
        queryDTO.setReportTypeId(reportTypeId);
        queryDTO.setReportOrgId(orgId);
        queryDTO.setMainTable(true);
        // Processors may change fields on queryDTO or set needSearch to false, so the check below
        // must come after this call.
        beforeSearch(queryDTO);
        if (!queryDTO.isNeedSearch()) {
            return new ArrayList<>();
        }
        // The logged values already include any padded 0 members.
        logger.info("查询维度:{}，查询维度的成员：{}", dimensionList.stream().map(Dimension::getName).collect(Collectors.toList()), dimValList);
        List<ReportDataQueryResult> reportDataQueryResults = reportDataQueryService.queryReportData(queryDTO);
        return ReportHelper.convert(reportDataQueryResults);

    }

    @Override
    protected List<ReportData> queryAllDimReportDataList(Long reportTypeId, Long orgId, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        // This reuses the padded query, so queryAllDimensionIds is honoured the same way here.
        return queryReportDataList(reportTypeId, orgId, dimensionList, dimValList);
    }
}
