/*
 * Declares the page-level operations on an execution bias analysis report held in an
 * IReportDataManagerV2, and each one returns FpmOperateResult. Loading builds a manager from a
 * report id, a metric header or a summary plan header, together with the page cache service. Save,
 * submit and delete take the manager, its CellDataSource and the page id, and hand back a manager.
 * Closing takes only the manager.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.spread.widget.core.Cell;

public interface IExecBiasAnalysisManageService {

    FpmOperateResult<IReportDataManagerV2> save(IReportDataManagerV2 reportDataManager, CellDataSource cellDataSource, Long pageId);

    FpmOperateResult<Void> closeExecBiasAnalysReport(IReportDataManagerV2 reportDataManager);

    FpmOperateResult<IReportDataManagerV2> loadReport(Long id, Long sumEntityId, IFpmPageCacheService service);

    FpmOperateResult<IReportDataManagerV2> loadReport(Long id, IFpmPageCacheService iFpmPageCacheService, MetricHeader reportHeader);

    FpmOperateResult<IReportDataManagerV2> loadSumReport(Long sumPlanId, Long recordId, SumPlanHeader sumPlanHeader, IFpmPageCacheService iFpmPageCacheService);

    /**
     * Applies a list of cell update infos to the report through its data source and returns the
     * affected cells as a list.
     */
    FpmOperateResult<List<Cell>> updateReportData(IReportDataManagerV2 reportDataManager,
                                                  CellDataSource cellDataSource,
                                                  List<CellDataUpdateInfo> dataUpdateInfos);

    FpmOperateResult<IReportDataManagerV2> submit(IReportDataManagerV2 reportDataManager, CellDataSource cellDataSource, Long pageId);

    FpmOperateResult<IReportDataManagerV2> delete(IReportDataManagerV2 reportDataManager, CellDataSource cellDataSource, Long pageId);

    /**
     * Builds a ReportCalcModel from the manager and its cell data source for the given member ids
     * under a MetricHeader.
     */
    FpmOperateResult<ReportCalcModel> loadReportCalcModelByMetricHeader(IReportDataManagerV2 reportDataManager, List<Long> memberIds, CellDataSource cellDataSource, MetricHeader metricHeader);
}
