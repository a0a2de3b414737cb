/*
 * Declares the report editing page's operations on an IReportDataManagerV2. loadReport creates the
 * manager for an org and report id, with a rollUp flag that loadReportCalcModelByPageDim also
 * takes. The remaining methods take that manager, mostly with a CellDataSource. They reload by
 * page dimensions, save, update or copy cells, delete rows, fill values by smart get and build F7
 * filters. They also move the report through submit and audit and their reversals, or close its
 * plan. Cell-editing calls return a list of Cell.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

public interface IReportManageService {


    FpmOperateResult<IReportDataManagerV2> loadReport(Long orgId, Long reportId, boolean rollUp, IFpmPageCacheService relateBillSrv);

    /**
     * Builds a ReportCalcModel for the page dimension ids in dimIdList from a manager that is
     * already loaded.
     */
    FpmOperateResult<ReportCalcModel> loadReportCalcModelByPageDim(IReportDataManagerV2  dataManager, List<Long> dimIdList, boolean rollUp, CellDataSource cellDataSource);

    /**
     * 子报表的保存
     */
    FpmOperateResult<Boolean> saveReport(IReportDataManagerV2 dataManager, CellDataSource cellDataSource);

    /**
     * 保存 合并报表、列表主维度视图的数据
     */
    FpmOperateResult<List<Cell>> updateReportData(IReportDataManagerV2 iReportDataManagerV2, CellDataSource cellDataSource, List<CellDataUpdateInfo> cellDataUpdateInfoList);

    /**
     * 处理复制粘贴事件,并进行数据更新
     */
    FpmOperateResult<List<Cell>> copyDataHandle(IReportDataManagerV2 dataManager, CellDataSource cellDataSource, List<CopyDataInfo> copyDataInfoList);

    /**
     * Unlike the plan-change version, this F7 filter lookup takes the row index as well as the
     * column index and key.
     */
    FpmOperateResult<List<QFilter>> getF7Filter(IReportDataManagerV2 dataManager, CellDataSource cellDataSource, int rowIndex, int colIndex, String key);

    /**
     * 报表审核钩子
     */
    FpmOperateResult<IReportDataManagerV2> audit(IReportDataManagerV2 dataManager, CellDataSource cellDataSource);

    /**
     * 报表反审核钩子
     */
    FpmOperateResult<IReportDataManagerV2> unAudit(IReportDataManagerV2 dataManager, CellDataSource cellDataSource);

    FpmOperateResult<Boolean> submit(IReportDataManagerV2 dataManager, CellDataSource cellDataSource);

    FpmOperateResult<IReportDataManagerV2> unSubmit(IReportDataManagerV2 dataManager, CellDataSource cellDataSource);

    FpmOperateResult<Void> closeReportPlan(IReportDataManagerV2 dataManager);

    FpmOperateResult<List<Cell>> deleteRows(IReportDataManagerV2 dataManager, CellDataSource cellDataSource, AskExecuteEvent askExecuteEvent);

    FpmOperateResult<IReportDataManagerV2> smartGetVal(IReportDataManagerV2 dataManager, CellDataSource cellDataSource, boolean isAppend);


}
