/*
 * Defines the plan-change editing operations on a spreadsheet report model. A load overload builds
 * an IReportDataManagerV2 from org, template, scenario and change header, and that manager is then
 * passed back with a CellDataSource to save, update, copy, delete rows or compute F7 filters.
 * updateCellData and audit take the older IReportDataManager instead. Each result comes wrapped in
 * FpmOperateResult.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

public interface IPlanChangeManageService {


	FpmOperateResult<IReportDataManagerV2> load(Long orgId, Long reportTemplateId, String scenarioId, PlanChangeHeader changeHeader, IFpmPageCacheService fpmPageCacheService);

	/**
	 * Same as the other load, but also takes destDimIdList, an extra list of dimension ids for the
	 * load.
	 */
	FpmOperateResult<IReportDataManagerV2> load(Long orgId, Long reportTemplateId, List<Long> destDimIdList, String scenarioId, PlanChangeHeader changeHeader, IFpmPageCacheService fpmPageCacheService);

	FpmOperateResult<IReportDataManagerV2> save(IReportDataManagerV2 iReportDataManagerV2, PlanChangeRecord planChangeRecord, CellDataSource cellDataSource);

	FpmOperateResult<List<ReportCalcVal>> updateCellData(IReportDataManager dataManager, List<CellDataUpdateInfo> updateInfoList);

	FpmOperateResult<IReportDataManager> audit(IReportDataManager dataManager);

	FpmOperateResult<List<Cell>> update(IReportDataManagerV2 dataManager, List<CellDataUpdateInfo> list, CellDataSource cellDataSource);

	FpmOperateResult<List<Cell>> copy(IReportDataManagerV2 dataManager, List<CopyDataInfo> copyDataInfoList, CellDataSource cellDataSource);

	FpmOperateResult<List<Cell>> deleteRows(IReportDataManagerV2 dataManager, CellDataSource cellDataSource, AskExecuteEvent event);


	/**
	 * colIndex and fieldKey pick the cell field whose F7 lookup is opened, and the returned
	 * QFilter list narrows that lookup.
	 */
	FpmOperateResult<List<QFilter>> getF7Filter(IReportDataManagerV2 dataManager, int colIndex, String fieldKey, CellDataSource cellDataSource);
}
