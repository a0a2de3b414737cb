/*
 * Routes report page actions to the report manage service and renders the results on the view.
 * Between requests the report data manager lives as JSON in the page cache under
 * MANAGER_CACHE_KEY. loadReport stores it; later operations deserialize it, attach the page's
 * cache service and cell data source, call the service inside doFormOperate, and write the manager
 * back on success where the operation changes it. loadReport therefore has to run before any other
 * operation on the page, and release removes the cached entry at the end. The systemId field
 * carries the system id from loading to later refreshes.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.BaseManageController;
import kd.tmc.fpm.business.mvc.controller.IReportManageController;
import kd.tmc.fpm.business.mvc.service.IReportManageService;
import kd.tmc.fpm.business.mvc.service.impl.ReportManageService;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.report.IReportSpreadDataGenerator;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 计划编制报表控制器：加载、保存、提交、审核及其反向操作，单元格编辑、复制、删行、智能取数
 */
public class ReportManageController extends BaseManageController implements IReportManageController {

    private static final Log logger = LogFactory.getLog(ReportManageController.class);

    /**
     * 数据管理器在页面缓存中的键
     */
    private static final String MANAGER_CACHE_KEY = "reportplan_reportdata_manager_cache";

    private IReportManageView view;

    private IReportManageService service;

    /**
     * 当前报表所属体系
     */
    private Long systemId;

    public ReportManageController(IReportManageView view) {
        this.view = view;
        this.service = new ReportManageService();
    }

    /**
     * @param reportId  报表id
     * @param versionId 报表所属体系（体系版本）id
     * @param readonly  是否只读打开
     */
    @Override
    public void loadReport(long reportId, Long versionId, boolean readonly) {
        // Remembered so that a later refresh reloads the report in the same system.
        this.systemId = versionId;
        String option = ResManager.loadKDString("加载报表", "ReportManageController_0", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option, Boolean.FALSE) {
            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                return service.loadReport(reportId, versionId, false, getCacheService(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);
                // The loaded manager is rendered first, then the page is made read-only when
                // asked, then the manager is cached; later operations read the manager only from
                // this cache entry.
                IReportDataManagerV2 manager = result.getData();
                showCalcModel(manager.getCurrCalcModel(), manager.getReportTemplate());
                view.setReadOnly(readonly);
                setManagerCache(manager);
            }
        });
    }

    @Override
    public void saveReport() {
        String option = ResManager.loadKDString("保存报表", "ReportManageController_1", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<Boolean>(view, option) {
            @Override
            public FpmOperateResult<Boolean> doOperate() {
                // The manager is rebuilt from the cached JSON on each call, so this page's cache
                // service is set on it before the service uses it. Saving does not write the
                // manager back, so the next operation reads it as it was last cached.
                IReportDataManagerV2 manager = getManagerFromCache();
                manager.setCacheService(getCacheService(view.getPageId()));
                return service.saveReport(manager, getCellDataSource(view.getPageId()));
            }
        });
    }

    @Override
    public void submitReport() {
        String option = ResManager.loadKDString("提交报表", "ReportManageController_2", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<Boolean>(view, option) {
            @Override
            public FpmOperateResult<Boolean> doOperate() {
                // Submit follows the save pattern; its manager is not written back to the cache
                // either.
                IReportDataManagerV2 manager = getManagerFromCache();
                manager.setCacheService(getCacheService(view.getPageId()));
                return service.submit(manager, getCellDataSource(view.getPageId()));
            }
        });
    }

    /**
     * @param entityIds 页面维度成员；为刷新时按缓存中的报表重新加载
     * @param versionId 报表所属体系id
     * @param isRefresh 是否为刷新（否则为切换页面）
     */
    @Override
    public void refreshReport(List<Long> entityIds, Long versionId, boolean isRefresh) {
        // A null versionId keeps the system id from the last load or refresh.
        if (versionId != null) {
            this.systemId = versionId;
        }
        // Held in a one-element array because the operate callbacks can capture only effectively
        // final locals; doOperate can then swap in a reloaded manager, and the success callback
        // renders and caches that same one.
        IReportDataManagerV2[] managerHolder = {getManagerFromCache()};
        String option = ResManager.loadKDString("刷新报表", "ReportManageController_3", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<ReportCalcModel>(view, option, Boolean.FALSE) {
            @Override
            public FpmOperateResult<ReportCalcModel> doOperate() {
                IReportDataManagerV2 manager = managerHolder[0];
                manager.setCacheService(getCacheService(view.getPageId()));
                if (isRefresh) {
                    // 刷新：按缓存中的报表重新加载
                    Long currSystemId = systemId != null ? systemId : manager.getSystem().getId();
                    // The reload uses the remembered system id, or the cached manager's own system
                    // when none was set, and stops with the load's messages if loading fails.
                    FpmOperateResult<IReportDataManagerV2> loadResult = service.loadReport(manager.getReportId(), currSystemId, false,
                            getCacheService(view.getPageId()));
                    if (!loadResult.isSuccess()) {
                        return FpmOperateResult.error(loadResult.getMessageList());
                    }
                    managerHolder[0] = loadResult.getData();
                    // With no page members given, the reloaded report is shown as loaded;
                    // otherwise the page dimension switch below runs on the reloaded manager.
                    if (EmptyUtil.isEmpty(entityIds)) {
                        return FpmOperateResult.success(managerHolder[0].getCurrCalcModel());
                    }
                }
                // 切换页面维度
                return service.loadReportCalcModelByPageDim(managerHolder[0], entityIds, false, getCellDataSource(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportCalcModel> result) {
                super.onOperateSuccess(result);
                // Renders with the template of whichever manager is now in the holder and then
                // caches it, so a refresh replaces the cached manager.
                showCalcModel(result.getData(), managerHolder[0].getReportTemplate());
                setManagerCache(managerHolder[0]);
            }
        });
    }

    @Override
    public void updateReportData(List<Cell> cells) {
        // Read from the cache before the operation starts, so the same instance is passed to the
        // service and written back on success.
        IReportDataManagerV2 manager = getManagerFromCache();
        String option = ResManager.loadKDString("更新单元格", "ReportManageController_4", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<List<Cell>>(view, option, Boolean.FALSE) {
            @Override
            public FpmOperateResult<List<Cell>> doOperate() {
                manager.setCacheService(getCacheService(view.getPageId()));
                // Null cells are skipped; each update carries the cell's row, column and new
                // value.
                List<CellDataUpdateInfo> updateInfoList = cells.stream()
                        .filter(Objects::nonNull)
                        .map(cell -> new CellDataUpdateInfo(cell.getRow(), cell.getCol(), cell.getNewValue()))
                        .collect(Collectors.toList());
                return service.updateReportData(manager, getCellDataSource(view.getPageId()), updateInfoList);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<Cell>> result) {
                // The returned cells are pushed to the server cell cache and to the page, then the
                // manager is cached again.
                refreshCells(result.getData());
                setManagerCache(manager);
            }
        });
    }

    @Override
    public void audit() {
        String option = ResManager.loadKDString("审核报表", "ReportManageController_5", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option) {
            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                // Audit, unaudit and unsubmit all read the cached manager inside doOperate and
                // leave the cache entry as it was.
                IReportDataManagerV2 manager = getManagerFromCache();
                manager.setCacheService(getCacheService(view.getPageId()));
                return service.audit(manager, getCellDataSource(view.getPageId()));
            }
        });
    }

    @Override
    public void unAudit() {
        String option = ResManager.loadKDString("反审核报表", "ReportManageController_6", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option) {
            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                IReportDataManagerV2 manager = getManagerFromCache();
                manager.setCacheService(getCacheService(view.getPageId()));
                return service.unAudit(manager, getCellDataSource(view.getPageId()));
            }
        });
    }

    @Override
    public void unSubmit() {
        String option = ResManager.loadKDString("撤销报表", "ReportManageController_7", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option) {
            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                IReportDataManagerV2 manager = getManagerFromCache();
                manager.setCacheService(getCacheService(view.getPageId()));
                return service.unSubmit(manager, getCellDataSource(view.getPageId()));
            }
        });
    }

    @Override
    public void copyDataHandle(List<Cell> cells) {
        IReportDataManagerV2 manager = getManagerFromCache();
        String option = ResManager.loadKDString("单元格复制", "ReportManageController_8", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<List<Cell>>(view, option, Boolean.FALSE) {
            @Override
            public FpmOperateResult<List<Cell>> doOperate() {
                manager.setCacheService(getCacheService(view.getPageId()));
                // Unlike updateReportData, copy data is built from each cell's display value.
                List<CopyDataInfo> copyDataInfoList = cells.stream()
                        .filter(Objects::nonNull)
                        .map(cell -> new CopyDataInfo(cell.getRow(), cell.getCol(), cell.getDisplayValue()))
                        .collect(Collectors.toList());
                return service.copyDataHandle(manager, getCellDataSource(view.getPageId()), copyDataInfoList);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<Cell>> result) {
                refreshCells(result.getData());
                setManagerCache(manager);
            }
        });
    }

    /**
     * 关闭报表：释放报表并清空页面缓存
     */
    @Override
    public void release() {
        // The report is closed through the service only when a manager is cached; the cache key
        // and page resources are cleared in either case.
        String managerJson = view.getCache().get(MANAGER_CACHE_KEY);
        if (EmptyUtil.isNoEmpty(managerJson)) {
            IReportDataManagerV2 manager = getManagerFromCache();
            doFormOperate(new AbstractFpmFormOperate<Void>(view) {
                @Override
                public FpmOperateResult<Void> doOperate() {
                    return service.closeReportPlan(manager);
                }
            });
        }
        view.getCache().remove(MANAGER_CACHE_KEY);
        release(view.getPageId());
    }

    @Override
    public void deleteRows(AskExecuteEvent event) {
        IReportDataManagerV2 manager = getManagerFromCache();
        String option = ResManager.loadKDString("删除行", "ReportManageController_9", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<List<Cell>>(view, option) {
            @Override
            public FpmOperateResult<List<Cell>> doOperate() {
                manager.setCacheService(getCacheService(view.getPageId()));
                // The spreadsheet event is passed to the service as received.
                return service.deleteRows(manager, getCellDataSource(view.getPageId()), event);
            }

            @Override
            public void afterDoThings(FpmOperateResult<List<Cell>> result) {
                super.afterDoThings(result);
                // Handled in afterDoThings so that rows are refreshed and the manager cached on a
                // warning result as well as on success.
                if (result.isSuccess() || result.isWarning()) {
                    refreshCells(result.getData());
                    setManagerCache(manager);
                }
            }
        });
    }

    /**
     * @param getDefaultVal 是否同时计算计划金额相关指标
     */
    @Override
    public void smartGetVal(boolean getDefaultVal) {
        IReportDataManagerV2 manager = getManagerFromCache();
        String option = ResManager.loadKDString("智能取数", "ReportManageController_10", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option) {
            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                manager.setCacheService(getCacheService(view.getPageId()));
                return service.smartGetVal(manager, getCellDataSource(view.getPageId()), getDefaultVal);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);
                // Smart fetch returns a manager that replaces the cached one, and the whole book
                // is regenerated from its current calc model instead of updating single cells.
                IReportDataManagerV2 newManager = result.getData();
                showCalcModel(newManager.getCurrCalcModel(), newManager.getReportTemplate());
                setManagerCache(newManager);
            }
        });
    }

    /**
     * 生成表格、缓存数据区单元格并刷新页面
     */
    private void showCalcModel(ReportCalcModel calcModel, ReportTemplate reportTemplate) {
        // Order matters: page dimensions come first, then the book is generated and its cells are
        // cached for this page before the view shows it, so later edits find server cells that
        // match the screen.
        view.refreshPageDim(calcModel.getPageDimValList(), false, reportTemplate);
        IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
        Book book = spreadDataGenerator.generate(calcModel);
        cacheBookCell(book, calcModel, reportTemplate.getTemplateType(), view.getPageId());
        view.refreshBook(book);
    }

    /**
     * 服务端单元格缓存与页面同步更新
     */
    private void refreshCells(List<Cell> cells) {
        // A null or empty list changes nothing.
        if (EmptyUtil.isEmpty(cells)) {
            return;
        }
        // The cells returned by the service must be CacheCell instances for this cast; the server
        // cache is updated before the page.
        getCellDataSource(view.getPageId()).updateCell(cells.stream().map(o -> (CacheCell) o).collect(Collectors.toList()));
        view.updateCell(new ArrayList<>(cells));
    }

    private IReportDataManagerV2 getManagerFromCache() {
        String managerJson = view.getCache().get(MANAGER_CACHE_KEY);
        // Deserialized as the concrete ReportDataManagerV2 class; each call builds a separate
        // object from the stored JSON.
        return FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
    }

    private void setManagerCache(IReportDataManagerV2 manager) {
        // The whole manager is serialized on every write and replaces the previous JSON.
        String managerJson = FpmSerializeUtil.serialize(manager);
        view.getCache().put(MANAGER_CACHE_KEY, managerJson);
        logger.info("报表数据管理器写入页面缓存: reportId => {}", manager.getReportId());
    }
}
