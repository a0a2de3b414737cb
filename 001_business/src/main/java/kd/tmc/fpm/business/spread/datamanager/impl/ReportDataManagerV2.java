/*
 * Applies edits from a spreadsheet-style report to cached cells, pushes them through a formula
 * manager, and refreshes display text for every cell that changed. The constructor puts a formula
 * manager, template and fund plan system into a repository tied to the report id and page cache,
 * and the edit path reads them back from it. updateCellData walks each edit by cell type to gather
 * more updates: recalculated formula cells, a linked counterparty name cell, or total-row links
 * rebuilt after a currency change. It then writes them all through updateCalcValData, which
 * records each touched cell in a shared set. Display text for lookup and multi-type cells is
 * resolved last from that set. A total cell is found by indexing the summary cells by dimension
 * members and matching the edited cell's currency and expand member.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepositoryV2;
import kd.tmc.fpm.business.mvc.repository.impl.ReportPlanRepositoryV2;
import kd.tmc.fpm.business.provider.ReportBaseDataByCacheCellProvider;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.ISpreadDataReceiver;
import kd.tmc.fpm.business.spread.formula.IFormulaManagerV2;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManagerV2;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

import org.apache.commons.collections.CollectionUtils;

public class ReportDataManagerV2 implements IReportDataManagerV2 {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(ReportDataManagerV2.class);

    /**
     * Holds the formula manager, template and system for this report; getReportId and getPageId
     * cast it to ReportPlanRepositoryV2, so a repository of another type set through setRepository
     * makes those two calls throw ClassCastException.
     */
    private IReportPlanRepositoryV2 repository;

    // 最后更新值列表
    private transient Set<Cell> lastUpdatedValList;

    // 当前计算模型
    private transient ReportCalcModel currCalcModel;

    public ReportDataManagerV2() {
    }

    /**
     * The repository must exist before the formula manager, template and system are saved into it.
     * visitAllNode only reaches the DAG formula manager built here. The span tags mark the stages,
     * and try-with-resources closes the span even if a step throws.
     */
    public ReportDataManagerV2(Long reportId, IFpmPageCacheService cacheService, ReportCalcModel calcModel,
                               ReportTemplate template, FundPlanSystem system, Boolean visitAllNode) {
        try (IFpmTraceSpan fpmTraceSpan = IFpmTracer.getInstance().createSpan("ReportDataManagerV2_method")) {
            fpmTraceSpan.addTag("ReportDataManagerV2_STEP1");
            this.repository = new ReportPlanRepositoryV2(reportId, cacheService);
            fpmTraceSpan.addTag("ReportDataManagerV2_STEP2");
            DAGFormulaManagerV2 dagFormulaManager = new DAGFormulaManagerV2(calcModel, visitAllNode);
            fpmTraceSpan.addTag("ReportDataManagerV2_STEP3");
            this.repository.saveFormulaManger(dagFormulaManager);
            this.repository.saveReportTemplate(template);
            this.repository.saveSystem(system);
            this.currCalcModel = calcModel;
        }
    }


    /**
     * Works in two passes: the loop gathers every update (the edits plus the cells they cause to
     * change), and the loop after it writes them all. Each edit is queued before the cells it
     * affects, so its own value is written first. Touched cells pile up in the set behind
     * getNeedUpdateValList, which the last loop reads to set display text.
     */
    @Override
    public void updateCellData(List<CellDataUpdateInfo> updateInfoList, CellDataSource dataSource) {
        // A null or empty list returns at once, with no write and no display refresh.
        if (updateInfoList == null || updateInfoList.size() == 0) {
            return;
        }
        IFormulaManagerV2 formulaManager = this.repository.getFormulaManager();
        ReportTemplate template = this.repository.getReportTemplate();
        CacheCellMeta meta = dataSource.getMeta();
        final ReportCalcTree colDimTree = meta.getColDimTree();
        // Looked up once for the F7 branch; when the template has no currency column this is empty
        // and total-row links are never rebuilt.
        Optional<TemplateDim> currencyOptional = getReportTemplate().getColDimList().stream()
                .filter(templateDim -> templateDim.getDimType() == DimensionType.CURRENCY)
                .findFirst();
        List<CellDataUpdateInfo> finalUpdateInfoList = new ArrayList<>(updateInfoList.size());
        for (CellDataUpdateInfo cellDataUpdateInfo : updateInfoList) {
            int col = cellDataUpdateInfo.getCol();
            int row = cellDataUpdateInfo.getRow();
            Object newVal = cellDataUpdateInfo.getVal();

            CacheCell cell = dataSource.getCell(row, col);
            // A missing cell is only logged here, but its update is still queued below, and the
            // write pass then throws KDBizException when it reaches that entry.
            if (Objects.isNull(cell)) {
                logger.info("row:{},col:{},CacheCell is null", row, col);
            }

            CellDataUpdateInfo updateInfo = new CellDataUpdateInfo(row, col, newVal);
            finalUpdateInfoList.add(updateInfo);
            if (cell == null) {
                continue;
            }
            CellTypeEnum cellType = cell.getCellType();
            // The new value is set before updateData so the formula manager recalculates from it;
            // the returned dependent cells are queued with the values they hold at that moment.
            if (cellType == CellTypeEnum.AMOUNT) {
                // 数据行
                cell.setValue(newVal);
                List<CacheCell> cacheCells = formulaManager.updateData(cell, dataSource);
                if (CollectionUtils.isNotEmpty(cacheCells)) {
                    for (CacheCell calcVal : cacheCells) {
                        finalUpdateInfoList.add(new CellDataUpdateInfo(calcVal.getRow(), calcVal.getCol(), calcVal.getValue()));
                    }
                }
            } else if (CellTypeEnum.MUTITYPEWIDGET == cellType) {
                // 存在多类型
                ReportCalcVal currColCalVal = colDimTree.getDimCalcValList(col, 0).get(0);
                Long dimensionId = currColCalVal.getDimensionId();
                List<TemplateDim> colDimList = template.getColDimList();
                TemplateDim templateDim = colDimList.stream().filter(item -> item.getDimensionId().equals(dimensionId))
                        .findFirst().get();
                DetailDimType detailDimType = templateDim.getDetailDimType();
                // 修改往来户类型时，往来户名称列的值跟随发生变化
                if (DetailDimType.CONNTERPARTY_TYPE == detailDimType) {
                    TemplateDim targetDim = colDimList.stream()
                            .filter(item -> DetailDimType.COUNTERPARTY_NAME == item.getDetailDimType())
                            .findFirst().get();
                    ReportCalcVal targetReportCalVal = colDimTree.getLeafList().stream()
                            .map(ReportCalcValTreeNode::getCalcVal)
                            .filter(item -> item.getDimensionId().equals(targetDim.getDimensionId()))
                            .findFirst().get();
                    int targetCol = targetReportCalVal.getCol();
                    CacheCell targetCellCalVal = dataSource.getCell(row, targetCol);
                    targetCellCalVal.setWidgetValue(newVal);
                    // 组装更新信息
                    finalUpdateInfoList.add(new CellDataUpdateInfo(row, targetCol, null, null));
                }
            } else if (CellTypeEnum.F7WIDGET == cellType) {
                // 更新汇总维度的过程中，需要更新合计值
                ReportCalcVal currColCalVal = colDimTree.getDimCalcValList(col, 0).get(0);
                Long dimensionId = currColCalVal.getDimensionId();

                // Links are rebuilt only when the template has a total row count above zero and
                // the edited column is the currency column; any other F7 edit is just written in
                // the second pass.
                if (template.getTotalRow() > 0 && currencyOptional.isPresent()
                        && currencyOptional.get().getDimensionId().equals(dimensionId)) {
                    // 存在合计列, 并且当前列是币种列
                    List<CacheCell> cacheCells = new ArrayList<>(10);
                    Object currVal = cell.getValue();
                    // The row's non-summary amount cells are the ones whose total-row link depends
                    // on this row's currency.
                    List<CacheCell> dataCells = dataSource.getAllCell().stream().filter(cacheCell -> cacheCell.getRow() == row)
                            .filter(cacheCell -> cacheCell.getCellType() == CellTypeEnum.AMOUNT)
                            .filter(cacheCell -> !cacheCell.isSummary()).collect(Collectors.toList());

                    // Old and new both empty means nothing to relink, so the loop moves on; the
                    // edit itself is already queued and still gets written.
                    if (EmptyUtil.isEmpty(currVal) && EmptyUtil.isEmpty(newVal)) {
                        continue;
                    } else if (EmptyUtil.isEmpty(currVal) && EmptyUtil.isNoEmpty(newVal)) {
                        // 1.旧值为空，则新值一定不为空
                        cell.setValue(newVal);
                        // With no old currency there are no old links to drop. The value is set
                        // first because findTotalCell reads the currency from the cell values in
                        // the data source.
                        batchAddNode(dataCells, dataSource, formulaManager, cacheCells);
                    } else if (currVal != newVal) {
                        // 2.新值or旧值为空 重新维护合计行公式关系
                        batchRemoveOldNode(dataCells, dataSource, formulaManager, cacheCells);
                        // Old links are dropped while the cell still holds the old currency, so
                        // findTotalCell finds the old totals; only then is the new value set and
                        // the new totals linked. The test compares references, so two equal but
                        // distinct objects also take this path, as does clearing a currency.
                        cell.setValue(newVal);
                        batchAddNode(dataCells, dataSource, formulaManager, cacheCells);
                    }
                    // Cells from the remove step are queued before those from the add step, so a
                    // total changed by both ends up with its value after the add.
                    if (CollectionUtils.isNotEmpty(cacheCells)) {
                        for (CacheCell calcVal : cacheCells) {
                            finalUpdateInfoList.add(new CellDataUpdateInfo(calcVal.getRow(), calcVal.getCol(), calcVal.getValue()));
                        }
                    }
                }
            }
        }
        for (CellDataUpdateInfo cellDataUpdateInfo : finalUpdateInfoList) {
            updateCalcValData(cellDataUpdateInfo, dataSource);
        }
        // The set holds every cell written so far, and this class only adds to it, so cells from
        // earlier calls are refreshed here too.
        List<Cell> finalUpdateDataList = getNeedUpdateValList();
        ReportBaseDataByCacheCellProvider reportBaseDataProvider =
                new ReportBaseDataByCacheCellProvider(finalUpdateDataList.stream().map(o -> (CacheCell) o)
                        .collect(Collectors.toList()));
        for (Object reportCalcVal : finalUpdateDataList) {
            CacheCell cell = (CacheCell) reportCalcVal;
            Object value = cell.getValue();
            CellTypeEnum cellType = cell.getCellType();
            if (CellTypeEnum.F7WIDGET == cellType) {
                // 更新cell的显示值
                Object widgetValue = cell.getWidgetValue();
                // The lookup takes the widget value as a string and the cell value parsed by
                // Long.valueOf, so a value that isn't a long integer throws NumberFormatException.
                // If nothing is found, the text set by updateCalcValData stays.
                if (widgetValue != null && value != null) {
                    DynamicObject baseData = reportBaseDataProvider.getBaseData(widgetValue.toString(),
                            Long.valueOf(value.toString()));
                    if (baseData != null) {
                        cell.setDisplayValue(baseData.getString("name"));
                    }
                }
            } else if (CellTypeEnum.MUTITYPEWIDGET == cellType) {
                // The column's value type holds a map from display text to stored value. The
                // display becomes the key whose value equals the cell value; the last match in
                // iteration order wins, and no match keeps the old text.
                ReportCalcVal currColCalVal = colDimTree.getDimCalcValList(cell.getCol(), 0).get(0);
                Map<String, String> bdValue = (Map<String, String>) currColCalVal.getValueType().getValue();
                Iterator<Map.Entry<String, String>> iterator = bdValue.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> next = iterator.next();
                    if (next.getValue().equals(cell.getValue())) {
                        cell.setDisplayValue(next.getKey());
                    }

                }
            }
        }

        return;
    }

    /**
     * 批量移除旧节点
     *
     * @param dataCells
     * @param dataSource
     * @param formulaManager
     * @param cacheCells
     */
    private void batchRemoveOldNode(List<CacheCell> dataCells, CellDataSource dataSource, IFormulaManagerV2 formulaManager, List<CacheCell> cacheCells) {
        // For each amount cell, drops the formula link to its total cell. Cells without exactly
        // one matching total are logged and skipped. Changed cells are appended to cacheCells, the
        // caller's list.
        for (CacheCell dataCell : dataCells) {
            // 找到当前数据单第一个合计行单元格
            CacheCell totalCell = findTotalCell(dataCell, dataSource);
            if (Objects.isNull(totalCell)) {
                logger.info("Can not find the totalCell for current data cell[{},{}]", dataCell.getRow(), dataCell.getCol());
                continue;
            }
            List<CacheCell> changeCells = formulaManager.deleteFormulaRelation(totalCell, dataCell, dataSource);
            if (CollectionUtils.isNotEmpty(changeCells)) {
                cacheCells.addAll(changeCells);
            }
        }
    }


    /**
     * Mirrors batchRemoveOldNode, but adds the total-to-data link for each cell's current
     * currency.
     */
    private void batchAddNode(List<CacheCell> dataCells, CellDataSource dataSource, IFormulaManagerV2 formulaManager, List<CacheCell> cacheCells) {
        for (CacheCell dataCell : dataCells) {
            // 找到当前数据单第一个合计行单元格
            CacheCell totalCell = findTotalCell(dataCell, dataSource);
            if (Objects.isNull(totalCell)) {
                logger.info("Can not find the totalCell for current data cell[{},{}]", dataCell.getRow(), dataCell.getCol());
                continue;
            }
            List<CacheCell> changeCells = formulaManager.addFormulaRelation(totalCell, dataCell, dataSource);
            if (CollectionUtils.isNotEmpty(changeCells)) {
                cacheCells.addAll(changeCells);
            }
        }
    }


    @Override
    public ReportTemplate getReportTemplate() {
        return this.repository.getReportTemplate();
    }

    @Override
    public FundPlanSystem getSystem() {
        return this.repository.getSystem();
    }

    @Override
    public Long getReportId() {
        return ((ReportPlanRepositoryV2) this.repository).getReportId();
    }

    @Override
    public String getPageId() {
        return ((ReportPlanRepositoryV2) this.repository).getPageId();
    }

    @Override
    public void updateCellData(CellDataUpdateInfo updateInfo, CellDataSource dataSource) {
        // A single edit takes the same path as a batch of one.
        List<CellDataUpdateInfo> updateInfoList = Collections.singletonList(updateInfo);
        updateCellData(updateInfoList, dataSource);
    }

    @Override
    public List<Cell> getNeedUpdateValList() {
        // Returns a copy, so callers can change the list without touching the set; the cells are
        // the same objects.
        return new ArrayList<>(getLastUpdatedValList());
    }

    /**
     * 倒推数据
     *
     * @param cellDataSource
     */
    @Override
    public void reverseDataToReportDataReceiver(CellDataSource cellDataSource, ISpreadDataReceiver receiver) {
        // Hands the system and the whole data source to the receiver; nothing is changed here.
        FundPlanSystem system = this.repository.getSystem();
        receiver.receiveReportData(system, cellDataSource);
    }

    @Override
    public void setCacheService(IFpmPageCacheService cacheService) {
        this.repository.setCacheService(cacheService);
    }

    @Override
    public ReportCalcModel getCurrCalcModel() {
        return currCalcModel;
    }

    @Override
    public void setCurrCalcModel(ReportCalcModel calcModel) {
        this.currCalcModel = calcModel;
    }

    @Override
    public void updateFormulaManager() {
        // Rebuilds the formula manager from the current calc model, for example after
        // setCurrCalcModel. This constructor gets no visitAllNode flag, so the flag given to the
        // class constructor is not carried over.
        DAGFormulaManagerV2 dagFormulaManager = new DAGFormulaManagerV2(this.getCurrCalcModel());
        this.repository.saveFormulaManger(dagFormulaManager);
    }

    /**
     * Writes one update into its cell and sets the raw display text, which updateCellData may
     * later replace for lookup and multi-type cells. A missing cell throws KDBizException, which
     * stops the batch after the earlier entries are written.
     */
    private void updateCalcValData(CellDataUpdateInfo updateInfo, CellDataSource dataSource) {
        CacheCell cell = dataSource.getCell(updateInfo.getRow(), updateInfo.getCol());
        if (cell == null) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("编辑的单元格不存在，row:%1$s,col:%2$s", "ReportDataManagerV2_0", "tmc-fpm-business", new Object[0]),
                            updateInfo.getRow(),
                            updateInfo.getCol()));
        }
        // The display starts as the raw string, e.g. an amount of BigDecimal 1500.00 shows
        // "1500.00".
        String displayVal = updateInfo.getVal() == null ? null : updateInfo.getVal().toString();

        CellTypeEnum cellType = cell.getCellType();
        if (cellType == CellTypeEnum.AMOUNT) {
            // Amounts are parsed from their string form, so Integer 1500 becomes BigDecimal 1500
            // and a non-numeric value throws NumberFormatException. They are stored through
            // setPropValue("value") rather than setValue.
            Object data = updateInfo.getVal() == null ? null : new BigDecimal(updateInfo.getVal().toString());
            cell.setPropValue("value", data);
        } else {
            // A Date shows as yyyy-MM-dd, e.g. "2020-01-31"; the value is set here and again just
            // below, with the same object.
            if (Objects.nonNull(updateInfo.getVal()) && updateInfo.getVal() instanceof Date) {
                Date date = (Date) updateInfo.getVal();
                displayVal = DateUtils.formatString(date, "yyyy-MM-dd");
                cell.setValue(updateInfo.getVal());
            }
            cell.setValue(updateInfo.getVal());
        }
        // 纯文本的F7比较特殊 目前由删除逻辑触发，需要单独置一下 display 的显示值
        if (cellType == CellTypeEnum.F7WIDGET && (EmptyUtil.isEmpty(displayVal) || "0".equals(displayVal))) {
            cell.setDisplayValue("");
            cell.setValue(null);
        } else {
            cell.setDisplayValue(displayVal);
        }

        // Every written cell, of any type, is recorded for the display pass and for
        // getNeedUpdateValList.
        getLastUpdatedValList().add(cell);
    }

    public IReportPlanRepositoryV2 getRepository() {
        return repository;
    }

    public void setRepository(IReportPlanRepositoryV2 repository) {
        this.repository = repository;
    }

    public Set<Cell> getLastUpdatedValList() {
        // Created on first use, since the field is null after the no-argument constructor.
        this.lastUpdatedValList = this.lastUpdatedValList == null ? new HashSet<>() : this.lastUpdatedValList;
        return lastUpdatedValList;
    }


    private CacheCell findTotalCell(CacheCell currCell, CellDataSource dataSource) {
        // 是否存在展开维度
        Optional<TemplateDim> expandOptional = getReportTemplate().getColDimList().stream()
                .filter(TemplateDim::isExpand)
                .findFirst();
        // Only the first expand column dimension is used; with none, the search matches on
        // currency alone.
        if (expandOptional.isPresent()) {
            return findTotalCellInExpand(currCell, dataSource, expandOptional.get());
        } else {
            return findTotalCellNonExpand(currCell, dataSource);
        }

    }

    /**
     * 非展开维度内的 单元格查询相应的 合计列
     *
     * @param currCell:
     * @param dataSource:
     * @return kd.tmc.fpm.business.cache.data.CacheCell
     */
    private CacheCell findTotalCellNonExpand(CacheCell currCell, CellDataSource dataSource) {
        // 合计行
        List<CacheCell> summaryCells = dataSource.getAllCell().stream()
                .filter(CacheCell::isSummary)
                .collect(Collectors.toList());
        //查看第一层维度组合
        final ReportCalcTree colDimTree = dataSource.getMeta().getColDimTree();
        // 是否存在币种
        Optional<TemplateDim> currencyOptional = getReportTemplate().getColDimList().stream()
                .filter(templateDim -> templateDim.getDimType() == DimensionType.CURRENCY)
                .findFirst();
        // 当前数据单元格的列
        int dataCol = currCell.getCol();

        // Without a currency column, the total is the first summary cell in the data cell's
        // column, in getAllCell order.
        if (!currencyOptional.isPresent()) {
            // 这里一定不会有币种维度
            Optional<CacheCell> isFind = summaryCells.stream()
                    .filter(cacheCell -> cacheCell.getCol() == dataCol)
                    .findFirst();
            return isFind.orElse(null);
        } else {
            // 这里一定存在币种维度，获取币种维度对于的列
            TemplateDim currencyDim = currencyOptional.get();
            // Maps the currency dimension id to its leaf column; if several leaves carry that
            // dimension, the last one wins.
            Map<Object, Integer> dimensionColMap = new HashMap<>(8);
            for (ReportCalcValTreeNode reportCalcValTreeNode : colDimTree.getLeafList()) {
                if (currencyDim.getDimensionId().equals(reportCalcValTreeNode.getCalcVal().getDimensionId())) {
                    dimensionColMap.put(reportCalcValTreeNode.getCalcVal().getDimensionId(), reportCalcValTreeNode.getCol());
                }
            }
            // 这里组装索引需要的map<col_row, value>
            Map<String, Object> dimensionMap = dataSource.getAllCell().stream()
                    .filter(cacheCell -> cacheCell.getCol() != dataCol)
                    .filter(cacheCell -> !cacheCell.isSummary())
                    .filter(cacheCell -> cacheCell.getValue() != null)
                    .collect(Collectors.toMap(cacheCell -> cacheCell.getCol() + "_" + cacheCell.getRow(),
                            CacheCell::getValue, (k1, k2) -> k1));
            // No expand data is passed, so each cell is keyed only by the currency member found in
            // its own row.
            return doFindCell(currCell, summaryCells, dimensionColMap, dimensionMap, null, null);

        }
    }

    /**
     * 这里展开维度内侧，找到当前输入维度所在维度下的合计维度
     *
     * @param currCell:        当前输入的维度
     * @param dataSource:      维度数据源
     * @param expandDimension: 展开维度
     * @return kd.tmc.fpm.business.cache.data.CacheCell
     */
    private CacheCell findTotalCellInExpand(CacheCell currCell, CellDataSource dataSource, TemplateDim expandDimension) {
        // 合计行
        List<CacheCell> summaryCells = dataSource.getAllCell().stream()
                .filter(CacheCell::isSummary)
                .collect(Collectors.toList());
        //查看第一层维度组合
        final ReportCalcTree colDimTree = dataSource.getMeta().getColDimTree();
        // 是否存在币种
        Optional<TemplateDim> currencyOptional = getReportTemplate().getColDimList().stream()
                .filter(templateDim -> templateDim.getDimType() == DimensionType.CURRENCY)
                .findFirst();
        // Maps each expand leaf column to its member id; the value is cast to Long, so any other
        // type throws ClassCastException.
        Map<Integer, Long> colExpandMemberMap = new HashMap<>(8);
        // Currency is tracked by column only when it is not itself the expand dimension.
        Map<Object, Integer> dimensionColMap = new HashMap<>(8);
        // 仅重点关注展开维度的值 和 币种的列下标即可
        for (ReportCalcValTreeNode reportCalcValTreeNode : colDimTree.getLeafList()) {
            ReportCalcVal colCalcVal = reportCalcValTreeNode.getCalcVal();
            Long dimensionId = colCalcVal.getDimensionId();
            if (expandDimension.getDimensionId().equals(dimensionId)) {
                colExpandMemberMap.put(colCalcVal.getCol(), (Long) colCalcVal.getValue());
            }
            if (currencyOptional.isPresent() && !currencyOptional.get().isExpand()
                    && currencyOptional.get().getDimensionId().equals(dimensionId)) {
                dimensionColMap.put(dimensionId, reportCalcValTreeNode.getCol());
            }
        }
        // Expand columns hold the amounts themselves, so their cells are left out of the col_row
        // member map.
        Set<Integer> dataCols = colExpandMemberMap.keySet();
        // 这里组装索引需要的map<col_row, value>
        Map<String, Object> dimensionMap = dataSource.getAllCell().stream()
                .filter(cacheCell -> !dataCols.contains(cacheCell.getCol()))
                .filter(cacheCell -> !cacheCell.isSummary())
                .filter(cacheCell -> cacheCell.getValue() != null)
                .collect(Collectors.toMap(cacheCell -> cacheCell.getCol() + "_" + cacheCell.getRow(),
                        CacheCell::getValue, (k1, k2) -> k1));
        return doFindCell(currCell, summaryCells, dimensionColMap, dimensionMap, colExpandMemberMap, expandDimension);
    }

    /**
     * Builds a dimension index over all summary cells, each keyed by "col_row", queries it with
     * the data cell's own dimension members, and keeps the hits in the data cell's column. It
     * returns a cell only on exactly one hit; no hit or several hits give null, which the batch
     * methods log and skip.
     */
    private CacheCell doFindCell(CacheCell currCell, List<CacheCell> summaryCells, Map<Object, Integer> dimensionColMap,
                                 Map<String, Object> dimensionMap, Map<Integer, Long> colExpandMemberMap,
                                 TemplateDim expandDimension) {
        // 为合计单元格组装索引
        List<WarpBean<String, CacheCell>> warpBeanList = new ArrayList<>(summaryCells.size());
        for (CacheCell cacheCell : summaryCells) {
            DimensionInfoBean dimensionInfoBean = buildSummaryDimInfoBean(cacheCell, dimensionColMap, dimensionMap, colExpandMemberMap,
                    expandDimension);
            WarpBean<String, CacheCell> warpBean = new WarpBean<>(cacheCell.getCol() + "_" + cacheCell.getRow(), dimensionInfoBean, cacheCell);
            warpBeanList.add(warpBean);
        }
        // The filter accepts every entry, so all summary cells are indexed against the report's
        // system.
        QueryIndexInfo<String, CacheCell> queryIndexInfo = QueryIndexInfoMapGenerator.build(warpBeanList, getSystem(), rd -> true);

        DimensionInfoBean dimensionInfoBean = buildSummaryDimInfoBean(currCell, dimensionColMap, dimensionMap, colExpandMemberMap, expandDimension);
        List<CacheCell> list = queryIndexInfo.findList(dimensionInfoBean);
        list = list.stream().filter(cacheCell -> cacheCell.getCol() == currCell.getCol()).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(list) || list.size() > 1) {
            return null;
        }
        return list.get(0);
    }


    /**
     * Lists the dimension ids and members that place a cell: first the expand member of its
     * column, if any, then the currency found in its own row. Example: a cell in row 5 under
     * expand member 300, with currency column 2 and "2_5" holding 101, gives [expandId,
     * currencyId] and [300, 101]. An empty currency cell in that row adds no currency pair.
     */
    private DimensionInfoBean buildSummaryDimInfoBean(CacheCell currCell, Map<Object, Integer> dimensionColMap,
                                                      Map<String, Object> dimensionMap, Map<Integer, Long> colExpandMemberMap,
                                                      TemplateDim expandDimension) {
        DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
        int row = currCell.getRow();
        int col = currCell.getCol();
        List<Long> dimensionIdList = new ArrayList<>(2);
        List<Object> memberIdList = new ArrayList<>(2);
        // 展开维度,同时组装
        if (colExpandMemberMap != null && colExpandMemberMap.containsKey(col)) {
            dimensionIdList.add(expandDimension.getDimensionId());
            memberIdList.add(colExpandMemberMap.get(col));
        }

        if (!dimensionColMap.isEmpty()) {
            for (Map.Entry<Object, Integer> dimColEntry : dimensionColMap.entrySet()) {
                String key = dimColEntry.getValue() + "_" + row;
                if (dimensionMap.containsKey(key)) {
                    dimensionIdList.add((Long) dimColEntry.getKey());
                    memberIdList.add(dimensionMap.get(key));
                }
            }
        }
        dimensionInfoBean.setDimensionIdList(dimensionIdList);
        dimensionInfoBean.setMemberIdList(memberIdList);
        return dimensionInfoBean;
    }

}
