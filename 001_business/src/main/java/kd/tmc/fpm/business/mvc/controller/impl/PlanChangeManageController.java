/*
 * Drives a spreadsheet page for a plan adjustment bill: load builds a report data manager through
 * the service, renders it as a Book and pushes it to the view, while update, copy, deleteRows and
 * save edit or persist it. Between requests the manager is held only as JSON in the view's page
 * cache under one key, so each edit deserializes it, hands it with the page's cell data source to
 * the service, and writes it back after success. Cells returned by the service are mirrored into
 * the cell data source before the view is updated, then restyled to highlight adjustment columns
 * and negative adjusted available amounts.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.BaseManageController;
import kd.tmc.fpm.business.mvc.controller.IPlanChangeManageController;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.service.IPlanChangeManageService;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeManageServiceImpl;
import kd.tmc.fpm.business.mvc.view.IPlanChangeManageView;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleConvert;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleInfo;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.report.IReportSpreadDataGenerator;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * <p>预算调整--调整单<p>
 */
public class PlanChangeManageController extends BaseManageController implements IPlanChangeManageController {

    /**
     * Source of the page id, page cache and refer index, and target of every page-dimension, book
     * and cell refresh.
     */
    private IPlanChangeManageView view;
    /**
     * Built in the constructor as PlanChangeManageServiceImpl; every operation delegates its data
     * work to it.
     */
    private IPlanChangeManageService service;

    private static final Log logger = LogFactory.getLog(ReportManageController.class);

    public PlanChangeManageController(IPlanChangeManageView view) {
        this.view = view;
        this.service = new PlanChangeManageServiceImpl();
    }

    @Override
    public void load(Long id, Long reportId, String pageId) {
        String option = ResManager.loadKDString("加载调整单", "PlanChangeManageController_0", "tmc-fpm-business");
        // Loads by bill id and report id using the view's current refer index; on success the
        // whole grid is rebuilt rather than patched.
        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option, Boolean.FALSE) {
            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                return service.load(id, reportId, pageId, view.getReferIndex(), getCacheService(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);
                // 重新加载页面维度数据
                IReportDataManagerV2 manager = result.getData();
                ReportCalcModel currCalcModel = manager.getCurrCalcModel();
                ReportTemplate reportTemplate = manager.getReportTemplate();
                view.refreshPageDim(currCalcModel.getPageDimValList(), true, reportTemplate);

                // 生成构建报表，并刷新视图
                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                Book book = spreadDataGenerator.generate(currCalcModel);
                // 单元格信息缓存
                cacheBookCell(book, currCalcModel, reportTemplate.getTemplateType(), view.getPageId());
                // 设置单元格样式
                renderCellStyle(getCellDataSource(view.getPageId()), manager.getSystem(), book.getSheet().getCellList());
                view.refreshBook(book);
                // Removing the old entry before storing the new one leaves the page cache with
                // only the manager from the latest load.
                clearManagerCache();
                setManagerCache(manager);
            }
        });
    }

    @Override
    public void load(Long id, Long reportId, List<Long> pageDimS, String pageId) {
        String option = ResManager.loadKDString("加载调整单", "PlanChangeManageController_1", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option, Boolean.FALSE) {
            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                return service.load(id, reportId, pageDimS, pageId, view.getReferIndex(), getCacheService(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);
                // 重新加载页面维度数据
                IReportDataManagerV2 manager = result.getData();
                ReportCalcModel currCalcModel = manager.getCurrCalcModel();
                ReportTemplate reportTemplate = manager.getReportTemplate();
                view.refreshPageDim(currCalcModel.getPageDimValList(), true, reportTemplate);

                // 生成构建报表，并刷新视图
                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                Book book = spreadDataGenerator.generate(currCalcModel);
                // 单元格信息缓存
                cacheBookCell(book, currCalcModel, reportTemplate.getTemplateType(), view.getPageId());
                // 设置单元格样式
                renderCellStyle(getCellDataSource(view.getPageId()), manager.getSystem(), book.getSheet().getCellList());
                view.refreshBook(book);
                clearManagerCache();
                setManagerCache(manager);
            }
        });
    }

    @Override
    public void save(PlanChangeRecord planChangeRecord) {
        String option = ResManager.loadKDString("保存报表", "PlanChangeManageController_2", "tmc-fpm-business");
        AbstractFpmFormOperate fpmOperate = new AbstractFpmFormOperate<IReportDataManagerV2>(view, option) {
            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                logger.info(String.format("%s 操作开始执行", option));
                // The manager comes from the page cache, so a load must have run on this page
                // first; save does not write the manager back.
                IReportDataManagerV2 manager = getManagerFromCache();
                return service.save(manager, planChangeRecord, getCellDataSource(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);
            }
        };
        doFormOperate(fpmOperate);
    }

    @Override
    public void update(List<Cell> cells) {
        String option = ResManager.loadKDString("更新单元格", "PlanChangeManageController_3", "tmc-fpm-business");
        // Deserialized once and captured by both callbacks, so the changes doOperate makes to it
        // are what onOperateSuccess serializes back.
        IReportDataManagerV2 manager = getManagerFromCache();
        AbstractFpmFormOperate fpmOperate = new AbstractFpmFormOperate<List<Cell>>(view, option) {

            @Override
            public FpmOperateResult<List<Cell>> doOperate() {
                // Re-attaches the page's cache service to the deserialized manager before the
                // service uses it.
                manager.setCacheService(getCacheService(view.getPageId()));
                // Null cells are dropped; each remaining cell becomes a row, column and new-value
                // triple for the service.
                List<CellDataUpdateInfo> updateCells = cells.stream()
                        .filter(Objects::nonNull)
                        .map(cell -> new CellDataUpdateInfo(cell.getRow(), cell.getCol(), cell.getNewValue()))
                        .collect(Collectors.toList());
                return service.update(manager, updateCells, getCellDataSource(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<Cell>> result) {
                List<Cell> cells = result.getData();
                // 更新服务端单元格
                CellDataSource cellDataSource = getCellDataSource(view.getPageId());
                // Every returned cell is cast to CacheCell, so the service must return CacheCell
                // instances; an empty list passes through and nothing is updated.
                cellDataSource.updateCell(cells.stream().map(o -> (CacheCell) o).collect(Collectors.toList()));
                setManagerCache(manager);
                if (EmptyUtil.isNoEmpty(cells)) {
                    // Each cell's style is rebuilt from its serialized style mark and its span is
                    // reset to one row by one column before the adjustment colours are laid on
                    // top.
                    cells.stream().forEach(cell -> {
                        String cellStyleMark = cell.getCellStyleMark();
                        AuxiliaryCellStyleConvert styleConvert = new AuxiliaryCellStyleConvert();
                        AuxiliaryCellStyleInfo auxiliaryCellStyleInfo = styleConvert.toAuxiliaryCellStyle(cellStyleMark);
                        // 根据样式序列化的对象生成单元格格式
                        CellStyleInfo cellStyleInfo = auxiliaryCellStyleInfo.generateStyle();
                        cell.setStyleInfo(cellStyleInfo);
                        cell.setColSpan(1);
                        cell.setRowSpan(1);

                    });
                    //设置单元格样式
                    renderCellStyle(cellDataSource, manager.getSystem(), cells);
                    view.updateCell(cells);
                }
            }
        };
        doFormOperate(fpmOperate);
    }


    @Override
    public void release() {
        // Drops the cached manager, then releases the rest of the page's state through the base
        // class.
        clearManagerCache();
        release(view.getPageId());
    }

    @Override
    public void copy(final List<Cell> cells) {
        IReportDataManagerV2 manager = getManagerFromCache();
        String option = ResManager.loadKDString("单元格复制", "PlanChangeManageController_4", "tmc-fpm-business");
        AbstractFpmFormOperate fpmOperate = new AbstractFpmFormOperate<List<Cell>>(view, option) {
            @Override
            public FpmOperateResult<List<Cell>> doOperate() {
                manager.setCacheService(getCacheService(view.getPageId()));
                // Unlike update, copy sends each cell's display value rather than its new value.
                List<CopyDataInfo> copyDatas = cells.stream().filter(Objects::nonNull)
                        .map(cell -> new CopyDataInfo(cell.getRow(), cell.getCol(), cell.getDisplayValue()))
                        .collect(Collectors.toList());
                FpmOperateResult<List<Cell>> copyResult = service.copy(manager, copyDatas, getCellDataSource(view.getPageId()));
                return copyResult;
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<Cell>> result) {
                // The manager is written back after a copy succeeds; returned cells reach the data
                // source and view only when there are any.
                clearManagerCache();
                setManagerCache(manager);
                List<Cell> upCells = result.getData();
                if (EmptyUtil.isNoEmpty(upCells)) {
                    getCellDataSource(view.getPageId()).updateCell(upCells.stream()
                            .map(o -> (CacheCell) o)
                            .collect(Collectors.toList()));
                    view.updateCell(upCells);
                }
            }
        };
        doFormOperate(fpmOperate);
    }

    @Override
    public void deleteRows(AskExecuteEvent event) {
        String option = ResManager.loadKDString("删除行", "PlanChangeManageController_5", "tmc-fpm-business");
        AbstractFpmFormOperate fpmOperate = new AbstractFpmFormOperate<List<Cell>>(view, option) {
            @Override
            public FpmOperateResult<List<Cell>> doOperate() {
                IReportDataManagerV2 manager = getManagerFromCache();
                FpmOperateResult<List<Cell>> delRowResult = service.deleteRows(manager, getCellDataSource(view.getPageId()), event);
                // The manager is re-cached on a warning as well as on success, so a delete that
                // only warns still keeps its changes to the manager.
                if (delRowResult.isSuccess() || delRowResult.isWarning()) {
                    clearManagerCache();
                    setManagerCache(manager);
                }
                return delRowResult;
            }

            @Override
            public void afterDoThings(FpmOperateResult<List<Cell>> result) {
                super.afterDoThings(result);
                List<Cell> cells = result.getData();
                if (EmptyUtil.isNoEmpty(cells)) {
                    getCellDataSource(view.getPageId()).updateCell(cells.stream().map(o -> (CacheCell) o).collect(Collectors.toList()));
                    view.updateCell(cells);
                }
            }
        };
        doFormOperate(fpmOperate);
    }

    /**
     * Asks the service for the query filters of column col and field name using the cached
     * manager, and returns the result's data without checking whether it succeeded.
     */
    public List<QFilter> getF7Filter(int row, int col, String name) {
        FpmOperateResult<List<QFilter>> qfilters = service.getF7Filter(getManagerFromCache(), col, name,
                getCellDataSource(view.getPageId()));
        return qfilters.getData();
    }

    /**
     * 获取管理器对象
     */
    private IReportDataManagerV2 getManagerFromCache() {
        // The same key is used by getManagerFromCache, setManagerCache and clearManagerCache; the
        // JSON is always read back as ReportDataManagerV2.
        String managerJson = view.getCache().get("adjustbill_reportdata_manager_cache");
        return (IReportDataManagerV2) FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
    }

    /**
     * 管理器对象写入到页面缓存
     */
    private void setManagerCache(IReportDataManagerV2 manager) {
        String managerJson = FpmSerializeUtil.serialize(manager);
        view.getCache().put("adjustbill_reportdata_manager_cache", managerJson);
    }

    /**
     * 清除管理器对象
     */
    private void clearManagerCache() {
        view.getCache().remove("adjustbill_reportdata_manager_cache");
    }

    /**
     * Collects leaf column indexes whose calc value is the id of an ADJUSTDATATYPE member numbered
     * as adjust amount or adjusted available amount, then styles amount data cells in those
     * columns. Example: a leaf at column 5 holding the adjust-amount member id puts 5 into
     * adjustCols, so a filled cell there gets a light blue background with black font and an empty
     * one gets grey font.
     */
    private void renderCellStyle(CellDataSource cellDataSource, FundPlanSystem fundPlanSystem, List<Cell> cells) {
        List<ReportCalcValTreeNode> leafColDims = cellDataSource.getMeta().getColDimTree().getLeafList();
        Set<Integer> adjustCols = new HashSet<>(10);
        Set<Integer> adjustedAvaAmtCols = new HashSet<>(10);
        // Collectors.toMap throws IllegalStateException if two matching members share an id.
        Map<Long, String> virDimNumberMap = fundPlanSystem.getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE).getMemberList().stream()
                .filter(o -> o.getNumber().equals(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue()) || o.getNumber().equals(PlanChangeReferIndex.ADJUSTAMT.getValue()))
                .collect(Collectors.toMap(o -> o.getId(), o -> o.getNumber()));
        leafColDims.stream().filter(o -> virDimNumberMap.containsKey(o.getCalcVal().getValue())).map(o -> o.getCalcVal())
                .forEach(clac -> {
                    String number = virDimNumberMap.get(clac.getValue());
                    if (PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue().equals(number)) {
                        adjustedAvaAmtCols.add(clac.getCol());
                    } else if (PlanChangeReferIndex.ADJUSTAMT.getValue().equals(number)) {
                        adjustCols.add(clac.getCol());
                    }
                });
        // 过滤掉为空的单元格
        cells = cells.stream().filter(Objects::nonNull)
                .filter(cell1 -> cell1.getCellDimType() == CellDimTypeEnum.DATADIMS)
                .collect(Collectors.toList());

        for (Cell cell : cells) {
            CellStyleInfo styleInfo = cell.getStyleInfo();
            int col = cell.getCol();
            if (cell.getCellType() != CellTypeEnum.AMOUNT) {
                continue;
            }
            Object value = cell.getValue();
            // Adjust columns are checked first, so a column in both sets gets only the
            // adjust-column styling.
            if (adjustCols.contains(col)) {
                if (EmptyUtil.isNoEmpty(value)) {
                    styleInfo.setBkc("#DFE6FA");// 背景浅蓝色
                    styleInfo.setFrc("#000000");
                    continue;
                }
                styleInfo.setFrc("#999999");
                continue;
            }
            if (adjustedAvaAmtCols.contains(col) && EmptyUtil.isNoEmpty(value)) {
                // The value is parsed from its string form; for example -12.50 turns the font red,
                // while 0 or a positive amount keeps the existing colour.
                BigDecimal val = new BigDecimal(value.toString());
                // 调整后可用金额为负数
                if (val.compareTo(BigDecimal.ZERO) < 0) {
                    styleInfo.setFrc("#ef4136");
                }
            }
        }
    }

}
