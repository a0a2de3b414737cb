/*
 * Drives the execution-bias analysis page by wrapping each user action in an
 * AbstractFpmFormOperate run through doFormOperate. In each action, doOperate calls a service and
 * onOperateSuccess turns the resulting calc model into a spreadsheet Book and pushes it to the
 * view. Two pieces of page state are shared between actions. The report data manager is stored as
 * JSON under one key in the view's cache, read by getManagerByCache and written by setCache. Cell
 * values are held in the page's CellDataSource, filled by cacheBookCell. Refresh, save, submit,
 * delete, update and release all read the manager from the cache, so they rely on a load having
 * stored it first.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.BaseManageController;
import kd.tmc.fpm.business.mvc.controller.IExecBiasAnalysManageController;
import kd.tmc.fpm.business.mvc.service.IExecBiasAnalysisManageService;
import kd.tmc.fpm.business.mvc.service.IReportManageService;
import kd.tmc.fpm.business.mvc.service.ISumPlanManageService;
import kd.tmc.fpm.business.mvc.service.impl.ExecBiasAnalysisManageServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.ReportManageService;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanManageServiceImpl;
import kd.tmc.fpm.business.mvc.view.IExecBiasAnalysManageView;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.report.IReportSpreadDataGenerator;
import kd.tmc.fpm.common.helper.LoggerPrintHelper;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 执行偏差分析管理Controller
 */
public class ExecBiasAnalysManageController extends BaseManageController implements IExecBiasAnalysManageController {

    private static final Log logger = LogFactory.getLog(ExecBiasAnalysManageController.class);

    private IExecBiasAnalysManageView view;
    /**
     * Main service behind first load, page-dimension switching, refresh, save, submit, delete,
     * cell update and release.
     */
    private IExecBiasAnalysisManageService service;
    private IReportManageService reportManageService;
    /**
     * Used only by the sum-plan refresh, which returns the older IReportDataManager type.
     */
    private ISumPlanManageService sumPlanManageService;

    /**
     * The services are created directly here rather than injected; the view is kept for every
     * callback to read the page id and cache and to redraw.
     */
    public ExecBiasAnalysManageController(IExecBiasAnalysManageView view) {
        this.view = view;
        this.service = new ExecBiasAnalysisManageServiceImpl();
        this.reportManageService = new ReportManageService();
        this.sumPlanManageService = new SumPlanManageServiceImpl();
    }

    @Override
    public void loadReport(long reportId, Long systemId) {
        String option = ResManager.loadKDString("加载执行偏差分析", "ExecBiasAnalysManageController_0", "tmc-fpm-business");
        // First load of a report: the service builds the manager with the page's cache service,
        // and the success callback draws the page and then stores the manager in the page cache.
        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option, Boolean.FALSE) {

            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                logger.info(String.format("开始加载报表: reportId => %s", reportId));
                return service.loadReport(reportId, systemId, getCacheService(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);
                // Each addTag marks the step that follows inside the trace span;
                // try-with-resources closes the span even if a step throws.
                try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(ReportManageController.class.getSimpleName())) {
                    //设置cache和刷新界面
                    IReportDataManagerV2 managerImpl = result.getData();
                    ReportTemplate reportTemplate = managerImpl.getReportTemplate();
                    ReportCalcModel currCalcModel = managerImpl.getCurrCalcModel();
                    span.addTag("Create spreadDataGenerator");
                    IReportSpreadDataGenerator spreadDataGenerator =  SpreadDataGeneratorFactory.createReportDataGenerator();
                    Book book = spreadDataGenerator.generate(currCalcModel);

                    span.addTag("cache Cell");
                    // The cell data source is filled from the freshly generated book, so later
                    // updates and saves read the values now shown on screen.
                    cacheBookCell(book, currCalcModel, reportTemplate.getTemplateType());

                    span.addTag("Refresh Page Dimension");
                    view.refreshPageDim(currCalcModel.getPageDimValList(), false, reportTemplate);

                    span.addTag("Refresh page Book");
                    view.refreshBook(book);

                    view.refreshMetric(reportTemplate);
                    span.addTag("Set cache");
                    // Stored last: if an earlier step throws, this line is not reached and the
                    // page cache keeps its previous manager.
                    setCache(managerImpl, option);
                 }

            }
        });

    }

    @Override
    public void loadReport(long reportId, List<Long> pageDimS, String pageId) {

        // The manager is read from the page cache once, before the operation runs; setCache stores
        // back that instance, or the reloaded one after a refresh, at the end.
        IReportDataManagerV2 manager = getManagerByCache();
        // A one-slot holder, because the anonymous operate class can only capture effectively
        // final locals. doOperate fills it only on the refresh path, and onOperateSuccess reads
        // it.
        List<IReportDataManagerV2> reloadedManager = new ArrayList<>(1);
        String option = ResManager.loadKDString("刷新报表", "ExecBiasAnalysManageController_1", "tmc-fpm-business");

        doFormOperate(new AbstractFpmFormOperate<ReportCalcModel>(view, option) {
            @Override
            public FpmOperateResult<ReportCalcModel> doOperate() {
                logger.info(String.format("%s 操作开始执行, 当前页面维度成员参数为 => {%s}", option, LoggerPrintHelper.printCollectionLogger(pageDimS)));
                FpmOperateResult<ReportCalcModel> result;
                // 切换套表的操作
                if (pageDimS != null) {
                    // Switching page dimensions recalculates with the cached manager, the page's
                    // cell data source and the view's current metric header.
                    result = service.loadReportCalcModelByMetricHeader(manager, pageDimS, getCellDataSource(view.getPageId()),
                            view.getMetricHeader());
                } else {// 刷新按钮的操作
                    // A null pageDimS is the refresh button: the whole report is reloaded by the
                    // cached manager's report id, converted as the first load converts it.
                    FpmOperateResult<IReportDataManagerV2> rs = service.loadReport(manager.getReportId(),
                            manager.getSystem().getId(), getCacheService(view.getPageId()));
                    IReportDataManagerV2 reportManager = rs.getData();
                    reloadedManager.add(reportManager);
                    ReportCalcModel currCalcModel = reportManager.getCurrCalcModel();
                    result = FpmOperateResult.success(currCalcModel);
                }
                ReportCalcModel rsData = result.getData();
                // The error applies only to a real switch, meaning pageDimS is non-null and
                // non-empty. A refresh (null) or an empty list passes a null calc model through
                // unchanged.
                if (rsData == null && !CollectionUtils.isEmpty(pageDimS)) {
                    String errMsg = ResManager.loadKDString("切换套表失败，无法获取到有效数据。", "ExecBiasAnalysManageController_2", "tmc-fpm-business");
                    result = FpmOperateResult.error(errMsg);
                    logger.error(String.format("%s，参数信息：{resultdate => %s, pageDimValList => %s}", errMsg,
                            rsData == null ? null : FpmSerializeUtil.serialize(rsData), LoggerPrintHelper.printCollectionLogger(pageDimS)));
                }
                return result;
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportCalcModel> result) {
                IReportSpreadDataGenerator spreadDataGenerator =  SpreadDataGeneratorFactory.createReportDataGenerator();
                Book book = spreadDataGenerator.generate(result.getData());
                // After a refresh the reloaded manager replaces the cached one; otherwise the
                // cached instance, possibly changed by the service, is drawn and stored back.
                IReportDataManagerV2 currManager = reloadedManager.isEmpty() ? manager : reloadedManager.get(0);
                cacheBookCell(book, result.getData(), currManager.getReportTemplate().getTemplateType());
                view.refreshPageDim(result.getData().getPageDimValList(), false, currManager.getReportTemplate());
                view.refreshBook(book);
                setCache(currManager, option);
            }

        });
    }

    /**
     * 加载汇总方案的报表
     */
    @Override
    public void loadSumReport(long reportId, Long systemId) {
        String option = ResManager.loadKDString("加载执行偏差分析", "ExecBiasAnalysManageController_3", "tmc-fpm-business");
        // Loads a sum-plan report, passing the view's reference index. Unlike the first plain
        // load, it refreshes page dimensions with the flag true before building the book.
        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option) {

            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                return service.loadSumReport(reportId, systemId, view.getReferIndex(false), getCacheService(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                //设置cache和刷新界面
                IReportDataManagerV2 manager = result.getData();
                // The cast requires the service to return a ReportDataManagerV2 implementation.
                ReportDataManagerV2 managerImpl = (ReportDataManagerV2) manager;
                ReportCalcModel currCalcModel = managerImpl.getCurrCalcModel();
                ReportTemplate reportTemplate = managerImpl.getReportTemplate();
                view.refreshPageDim(currCalcModel.getPageDimValList(), true, reportTemplate);

                IReportSpreadDataGenerator spreadDataGenerator =  SpreadDataGeneratorFactory.createReportDataGenerator();
                Book book = spreadDataGenerator.generate(currCalcModel);

                cacheBookCell(book, currCalcModel, reportTemplate.getTemplateType());
                view.refreshBook(book);

                // This overwrites whatever manager a previous plain load left in the page cache.
                setCache(manager, option);

            }
        });
    }

    /**
     * 刷新汇总方案的报表
     */
    @Override
    public void loadSumReport(long reportId, Long systemId, List<Long> pageDimS, String pageId) {
        String option = ResManager.loadKDString("刷新报表", "ExecBiasAnalysManageController_4", "tmc-fpm-business");
        // Refreshing a sum-plan report goes through the sum-plan service. It only redraws page
        // dimensions and the book; it neither refills the cell data source nor writes the manager
        // back to the page cache.
        doFormOperate(new AbstractFpmFormOperate<IReportDataManager>(view, option) {
            @Override
            public FpmOperateResult<IReportDataManager> doOperate() {
                logger.info(String.format("%s 操作开始执行, 当前页面维度成员参数为 => {%s}", option, LoggerPrintHelper.printCollectionLogger(pageDimS)));

                return sumPlanManageService.load(reportId, systemId, pageDimS, pageId, view.getReferIndex(false));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManager> result) {
                super.onOperateSuccess(result);
                //刷新界面
                IReportDataManager manager = result.getData();
                // The cast requires the sum-plan service to return a ReportDataManager
                // implementation.
                ReportDataManager managerImpl = (ReportDataManager) manager;
                ReportCalcModel currCalcModel = managerImpl.getCurrCalcModel();
                ReportTemplate reportTemplate = managerImpl.getReportTemplate();
                view.refreshPageDim(currCalcModel.getPageDimValList(), true, reportTemplate);

                IReportSpreadDataGenerator spreadDataGenerator =  SpreadDataGeneratorFactory.createReportDataGenerator();
                Book book = spreadDataGenerator.generate(currCalcModel);
                view.refreshBook(book);

            }
        });
    }

    @Override
    public void save(Long id) {
        String option = ResManager.loadKDString("保存报表", "ExecBiasAnalysManageController_5", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option) {

            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                logger.info(String.format("%s 操作开始执行", option));

                // The manager is rebuilt from the cached JSON and given the page's cache service
                // before the service call. The result is not written back to the page cache.
                IReportDataManagerV2 managerByCache = getManagerByCache();
                managerByCache.setCacheService(getCacheService(view.getPageId()));
                return service.save(managerByCache, getCellDataSource(view.getPageId()), id);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);
            }
        });
    }

    @Override
    public void submit(Long id) {
        String option = ResManager.loadKDString("提交报表", "ExecBiasAnalysManageController_6", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option) {

            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                logger.info(String.format("%s 操作开始执行", option));

                // Same preparation as save: the cached manager gets the page's cache service, and
                // nothing is stored back afterwards.
                IReportDataManagerV2 managerByCache = getManagerByCache();
                managerByCache.setCacheService(getCacheService(view.getPageId()));
                return service.submit(managerByCache, getCellDataSource(view.getPageId()), id);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);
            }
        });
    }

    @Override
    public void delete(Long id) {
        String option  = ResManager.loadKDString("删除报表", "ExecBiasAnalysManageController_7", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option) {

            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                logger.info(String.format("%s 操作开始执行", option));

                // Same preparation as save and submit; the page cache is left as it was.
                IReportDataManagerV2 managerByCache = getManagerByCache();
                managerByCache.setCacheService(getCacheService(view.getPageId()));
                return service.delete(managerByCache, getCellDataSource(view.getPageId()), id);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);
            }

        });
    }


    /**
     * 更新单元格
     */

    @Override
    public void updateReportData(final List<Cell> cells) {
        // Read once before the operation so that doOperate and onOperateSuccess share the same
        // instance, which setCache stores at the end.
        IReportDataManagerV2 manager = getManagerByCache();
        // Holder for the recalculated cells returned by the service, filled in doOperate and read
        // by both callbacks.
        List<Cell> reportCalcVals = new ArrayList<>(1);
        String option = ResManager.loadKDString("更新单元格", "ExecBiasAnalysManageController_8", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<Void>(view, option) {

            @Override
            public FpmOperateResult doOperate() {
                logger.info(String.format("%s 操作开始执行, 当前待更新的单元格信息为 => {%s}", option, LoggerPrintHelper.printCollectionLogger(cells)));

                // 需要设置cache
                manager.setCacheService(getCacheService(view.getPageId()));

                // Null cells are dropped, and each remaining cell becomes a row, column and new
                // value triple; for example a cell at row 5, col 3 edited to 100 becomes an update
                // info of (5, 3, 100).
                List<CellDataUpdateInfo> cellDataUpdateInfos = cells.stream().filter(Objects::nonNull)
                        .map(o -> {
                    CellDataUpdateInfo cellDataUpdateInfo = new CellDataUpdateInfo();
                    cellDataUpdateInfo.setRow(o.getRow());
                    cellDataUpdateInfo.setCol(o.getCol());
                    cellDataUpdateInfo.setVal(o.getNewValue());
                    return cellDataUpdateInfo;
                }).collect(Collectors.toList());

                FpmOperateResult<List<Cell>> result = service.updateReportData(manager, getCellDataSource(view.getPageId()),cellDataUpdateInfos);
                // This assumes the service returns a non-null list of cells even when it reports
                // failure; a null list would throw here.
                reportCalcVals.addAll(result.getData());
                return result;
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<Void> result) {
                super.onOperateSuccess(result);
                // Each returned cell must be a CacheCell instance, or this cast throws.
                List<CacheCell> cacheCells = reportCalcVals.stream().map(o -> (CacheCell) o).collect(Collectors.toList());

                // 更新单元格缓存
                getCellDataSource(view.getPageId()).updateCell(cacheCells);
                setCache(manager, option);
            }

            @Override
            public void afterDoThings(FpmOperateResult<Void> result) {
                super.afterDoThings(result);
                if (null != cells && cells.size() > 0) {
                    // afterDoThings runs on success and failure alike. When doOperate did not
                    // reach addAll, the list is empty and no cell changes are pushed.
                    view.updateCell(reportCalcVals);
                }
            }
        });

    }

    @Override
    public void release() {
        // The operation is built without an option name, and only the close call on the cached
        // manager is made.
        doFormOperate(new AbstractFpmFormOperate<Void>(view) {
            @Override
            public FpmOperateResult<Void> doOperate() {
                return service.closeExecBiasAnalysReport(getManagerByCache());
            }
        });
    }

    /**
     * Each call deserializes a new ReportDataManagerV2 from the fixed cache key, so changes made
     * to it persist only when setCache stores it again.
     */
    private IReportDataManagerV2 getManagerByCache() {
        String managerJson = view.getCache().get("execbiasanalys_reportdata_manager_cache");
        return (IReportDataManagerV2) FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
    }

    /**
     * Overwrites the single cache entry and logs the full manager JSON together with the operation
     * name.
     */
    private void setCache(IReportDataManagerV2 manager, String option) {
        String managerJson = FpmSerializeUtil.serialize(manager);
        view.getCache().put("execbiasanalys_reportdata_manager_cache", managerJson);
        logger.info(String.format("【%s】业务操作结束: manager => {%s}", option, managerJson));
    }

    private void cacheBookCell(Book book, ReportCalcModel calcModel, TemplateType templateType) {
        // Only body cells at or beyond both offsets are cached. With colOffset 2 and rowOffset 3,
        // the cell at row 3, col 2 is kept and the cell at row 2, col 5 is dropped.
        List<Cell> needCacheCellList = book.getSheet().getCellList().stream()
                .filter(item -> item.getCol() >= calcModel.getColOffset() && item.getRow() >= calcModel.getRowOffset())
                .collect(Collectors.toList());

        CellDataSource ds = getCellDataSource(view.getPageId());
        //缓存明细报表, 度量列以基本格式进行缓存
        if(templateType == TemplateType.DETAIL) {
            ds.saveAll(needCacheCellList, CacheCell.getDetailReportCachePropList(), calcModel);
        } else {
            ds.saveAll(needCacheCellList, CacheCell.getFixReportCachePropList(), calcModel);
        }
    }

}
