/*
 * Serves report data loading and source-id lookup. loadReportData copies the filters from an
 * RDBizLoadDto into a ReportDataQueryObject, runs the query through ReportDataQueryService and
 * converts the rows with ReportHelper. getSmartGetSourceIds hands the request to
 * ReportDataGetSourceIdStrategy, and both methods wrap their results in a success
 * FpmOperateResult.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.mvc.service.dto.RDBizLoadDto;
import kd.tmc.fpm.business.mvc.service.strategy.ReportDataGetSourceIdStrategy;

public class ReportDataBizService implements IReportDataBizService {

    private static Log logger = LogFactory.getLog(ReportDataBizService.class);

    private IReportDataQueryService queryService;

    /**
     * Each instance builds its own ReportDataQueryService here; there is no way to supply another
     * implementation through this constructor.
     */
    public ReportDataBizService() {
        this.queryService = new ReportDataQueryService();
    }

    /**
     * Always wraps the converted rows in a success result, so an empty query yields success with
     * an empty list.
     */
    @Override
    public FpmOperateResult<List<ReportData>> loadReportData(RDBizLoadDto loadDto, FundPlanSystem system) {
        logger.info("ReportDataBizService-loadReportData-查询报表数据");
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setDimIdList(loadDto.getDimIdList());
        queryObject.setDimValList(loadDto.getDimValList());
        queryObject.setEffectFlag(loadDto.getEffectFlag());
        // 默认查主表 传入时以传入值为准
        queryObject.setMainTable(true);
        // mainTable defaults to true and only a non-null value from the dto overrides it, so a
        // caller must set false explicitly to query another table.
        if (Objects.nonNull(loadDto.getMainTable())) {
            queryObject.setMainTable(loadDto.getMainTable());
        }

        queryObject.setReportPeriodId(loadDto.getReportPeriodId());
        queryObject.setReportStatuss(loadDto.getReportStatusList());
        queryObject.setTemplateType(loadDto.getTemplateType());
        List<ReportDataQueryResult> resultList = queryService.queryReportData(queryObject);

        List<ReportData> reportDataList = new ArrayList<>(16);
        reportDataList.addAll(ReportHelper.convert(resultList));
        return FpmOperateResult.success(reportDataList);
    }

    @Override
    public FpmOperateResult<List<Long>> getSmartGetSourceIds(SourceIdQueryParam queryParam) {
        // A new strategy is built for each call from the query parameters, and its ids are
        // returned as a success result.
        ReportDataGetSourceIdStrategy reportDataGetSourceIdStrategy = new ReportDataGetSourceIdStrategy(queryParam);
        return FpmOperateResult.success(reportDataGetSourceIdStrategy.getSourceIds());
    }
}
