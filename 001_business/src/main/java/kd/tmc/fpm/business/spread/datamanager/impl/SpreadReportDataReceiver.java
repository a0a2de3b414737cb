/*
 * Turns the spreadsheet cell cache back into the report's ReportData list, mutating the report
 * held by this receiver in place. receiveReportData first sorts the columns and rows of the cache
 * meta's calc trees into summary, reference, remark and data sets and pre-allocates global ids for
 * new amount and text cells. It then walks every cell and matches it to report data: by the cell's
 * data id, by the fixed-table index tree or remark index map, or by building new data.
 * handleSetVal then writes the value and, for detail tables, may drop empty rows. Finally deleted
 * ids are removed and detail tables get their index cleared and rows renumbered.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.DimensionIndexMapGenerator;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.ISpreadDataReceiver;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.spread.widget.CellTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Every helper below reads and changes the report passed to the constructor, so one call to
 * receiveReportData updates its data list, ids, dirty flags and index tree together.
 */
public class SpreadReportDataReceiver implements ISpreadDataReceiver {

    private static final Log logger = LogFactory.getLog(SpreadReportDataReceiver.class);
    /**
     * Target of all writes; its getReportDataList() is appended to, filtered and renumbered during
     * receiveReportData.
     */
    private Report report;

    public SpreadReportDataReceiver(Report report) {
        this.report = report;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void receiveReportData(FundPlanSystem fundPlanSystem/*目前只有固定表用到*/, CellDataSource cellDS) {
        // The span is closed by try-with-resources; the addTag calls only mark the phases of the
        // conversion.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SpreadReportDataReceiver.class.getSimpleName())) {
            logger.info("cell数据转成report数据,reportId:{},报表数据数量{}", report.getId(), report.getReportDataList().size());
            span.addTag("Pre-work");

            // 报表数据索引
            DimensionIndexTree indexTree = report.getIndexTree(fundPlanSystem);
            // bmpMap maps dimension combinations to data ids; it is consulted only for remark
            // cells of fixed tables and is extended with newly built remark data, so a later
            // remark cell with the same dimensions in this pass finds it.
            ReportDataIndexQueryMap<Long> bmpMap = DimensionIndexMapGenerator.build(report.getReportDataList());

            // 维度 单元格
            CacheCellMeta meta = cellDS.getMeta();
            ReportCalcTree colDimTree = meta.getColDimTree();
            ReportCalcTree rowDimTree = meta.getRowDimTree();
            // Flattens every descendant of the column tree root; each item covers the inclusive
            // column range col..endCol.
            List<ReportCalcVal> colDimList = colDimTree.getRoot().getAllChildren().stream()
                    .map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());

            //所有计算项单元格
            Set<Integer> summaryColIndexS = new HashSet<>(16);
            //参照单元格
            Set<Integer> refColIndexS = new HashSet<>(16);
            //备注单元格
            Set<Integer> remarkColIndexS = new HashSet<>(16);
            // One column can land in several sets; e.g. a summary item with col 3 and endCol 5
            // adds 3, 4 and 5 to summaryColIndexS.
            colDimList.stream().forEach(item -> {
                if (item.isSummary()) {
                    for (int col = item.getCol(); col <= item.getEndCol(); col++) {
                        summaryColIndexS.add(col);
                    }
                }
                if (item.isReferenceCell()) {
                    for (int col = item.getCol(); col <= item.getEndCol(); col++) {
                        refColIndexS.add(col);
                    }
                }
                if (item.isRemarkCell()) {
                    for (int col = item.getCol(); col <= item.getEndCol(); col++) {
                        remarkColIndexS.add(col);
                    }
                }
            });

            span.addTag("Subtotal line");
            Set<Integer> summaryRowIndexS = new HashSet<>(16);
            // Without a row tree no row counts as a subtotal line, so only column-based summaries
            // are skipped.
            if (null != rowDimTree) {
                List<ReportCalcVal> rowDimList = rowDimTree.getRoot().getAllChildren().stream()
                        .map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());

                rowDimList.stream().forEach(item -> {
                    if (item.isSummary()) {
                        for (int row = item.getRow(); row <= item.getEndRow(); row++) {
                            summaryRowIndexS.add(row);
                        }
                    }
                });
            }
            // 维度信息收集
            Map<Integer, Object> colAndMetricMap = colDimList.stream().filter(ReportCalcVal::isMetric)
                    .collect(Collectors.toMap(ReportCalcVal::getCol, ReportCalcVal::getValue));
            // Keyed by each remark item's start column only; handleSetVal uses it to find the
            // auxiliary dimension a remark belongs to, and toMap throws if two items share a start
            // column.
            Map<Integer, Long> colAndAuxiliaryMap = colDimList.stream().filter(ReportCalcVal::isRemarkCell)
                    .collect(Collectors.toMap(ReportCalcVal::getCol, ReportCalcVal::getDimensionId));
            // For detail tables only the plan-amount or expand columns count as data columns; for
            // fixed tables every header column does.
            Set<Integer> dataCellColSet = getDataCellColSet(colDimList);

            // 需要返回前端的报表数据,包括新增的
            Map<Long, ReportData> reportDataMap = report.getReportDataList().stream()
                    .filter(reportData -> reportData.getId() != null)
                    .collect(Collectors.toMap(ReportData::getId, Function.identity()));
            List<TemplateDim> allTemplateDim = report.getTemplate().getAllTemplateDim();
            // Used for detail tables to rebuild an existing row's dim list in the order the cell
            // currently reports its dimensions.
            Map<Long, TemplateDim> templateDimMap = allTemplateDim.stream()
                    .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));

            span.addTag("data processing");

            List<CacheCell> allCells = cellDS.getAllCell();
            // Only cells without a data id and of type AMOUNT or TEXT are counted, and their ids
            // are fetched in one call and handed out in order by initDataId.
            int count = (int) allCells.stream().filter(cacheCell -> cacheCell.getDataId() == null && (cacheCell.getCellType() == CellTypeEnum.AMOUNT || cacheCell.getCellType() == CellTypeEnum.TEXT)).count();
            Deque<Long> idQueue = new LinkedList<>();
            if (count > 0) {
                long[] idArr = DB.genGlobalLongIds(count);
                for (long id : idArr) {
                    idQueue.offer(id);
                }
            }

            // 遍历所有单元格
            for (CacheCell cell : allCells) {
                int row = cell.getRow();
                int col = cell.getCol();
                Object value = cell.getValue();
                // 非数据区直接跳过
                if (row <= getTotalRow(colDimList) || !dataCellColSet.contains(col)) {
                    // Skips header rows (and detail total rows, see getTotalRow) and non-data
                    // columns; e.g. if the deepest column header sits on row 2, rows up to 2 are
                    // never read.
                    continue;
                }
                // 1、判断是否计算项
                boolean isSummary = summaryColIndexS.contains(col) || summaryRowIndexS.contains(row);
                // 2、判断是否是备注单元格
                boolean isRemark = remarkColIndexS.contains(col);
                boolean isReferenceCell = refColIndexS.contains(col);
                // Summary and reference cells carry derived values and produce no data; remark
                // cells continue and are stored as text.
                if (isSummary || isReferenceCell) {
                    continue;
                }
                // 3、获取单元格对应的列、行的维度信息
                DimensionInfoBean currDimInfoBean = cellDS.getDimensionInfo(col, row);
                // 4、创建报表数据
                ReportData reportData = null;
                Long dataId = (Long) cell.getDataId();
                // The cell's id is trusted only if the report already holds data with it;
                // otherwise the cell falls through to lookup or creation and may keep that id via
                // initDataId.
                if (dataId != null && reportDataMap.containsKey(dataId)) {
                    reportData = reportDataMap.get(dataId);

                    // 8、判定是否脏数据
                    if (reportData.isDirty() == null) {
                        // The dirty flag is set only while still unset, so the first cell seen for
                        // this data decides it; the detail branch below can still raise it.
                        reportData.setDirty(cellDS.isDirty(cell));
                    }
                    // Detail rows can change dimension values in the sheet, so dim and member
                    // lists are replaced from the cell; an id absent from templateDimMap adds null
                    // at that position.
                    if (report.getTemplate().getTemplateType() == TemplateType.DETAIL) {
                        List<TemplateDim> targetTplDimList = new ArrayList<>(allTemplateDim.size());
                        for (Long dimId : currDimInfoBean.getDimensionIdList()) {
                            targetTplDimList.add(templateDimMap.get(dimId));
                        }
                        reportData.setDimList(targetTplDimList);
                        reportData.setDimValList(currDimInfoBean.getMemberIdList());
                    }
                } else {
                    // 初始化报表数据默认值
                    boolean needCreate = true;
                    // 固定表需要从索引结构里面查找，明细不用
                    if (report.getTemplate().getTemplateType() == TemplateType.FIXED) {
                        // Amount cells of fixed tables reuse the first data stored on the matching
                        // index node and write its id back onto the cell, so the next pass hits
                        // the fast path.
                        if (!isRemark) {
                            TreeNode treeNode = indexTree.find(currDimInfoBean);
                            if (treeNode != null && CollectionUtils.isNotEmpty(treeNode.getDataList())) {
                                reportData = (ReportData) treeNode.getDataList().get(0);
                                dataId = reportData.getId();
                                // 回写id到单元格
                                cell.setDataId(dataId);
                                needCreate = false;
                            }
                        } else {
                            // Remark cells of fixed tables resolve through bmpMap; a found id is
                            // accepted only if that data is still in reportDataMap.
                            Long reportDataId = bmpMap.find(currDimInfoBean);
                            if (reportDataMap.containsKey(reportDataId)) {
                                reportData = reportDataMap.get(reportDataId);
                                needCreate = false;
                            }
                        }
                    }
                    if (needCreate) {
                        reportData = buildNewReportData(currDimInfoBean, row, col);
                        // 标注报表数据为全新数据 新增需要保存
                        report.getReportDataList().add(reportData);

                        // A non-null id here is one the report did not hold; the cache's dirty
                        // state then overrides the true set in buildNewReportData.
                        if (dataId != null) {
                            reportData.setDirty(cellDS.isDirty(cell));
                        }

                        if (report.getTemplate().getTemplateType() == TemplateType.FIXED) {
                            if (!isRemark) {
                                // 同步修正 indexTree
                                TreeNode treeNode = indexTree.find(currDimInfoBean);
                                if (null != treeNode) {
                                    // Adding the new data to its node lets another cell with the
                                    // same dimensions in this pass reuse it instead of creating a
                                    // duplicate.
                                    treeNode.addData(reportData);
                                }
                            } else {
                                // Remark data needs its id now because bmpMap stores ids, not data
                                // objects.
                                dataId = initDataId(dataId,idQueue,cell,reportData);
                                bmpMap.addData(reportData.getDimList(), reportData.getDimValList(), dataId);
                            }
                        }
                    }
                }
                // 单元格无对应的报表数据时跳过
                if (reportData == null) {
                    continue;
                }
                // 8.1、判定是否脏数据
                if (report.getTemplate().getTemplateType() == TemplateType.DETAIL && (reportData.isDirty() == null || !reportData.isDirty())) {
                    // 只有同行行的数据单元格中的有脏数据，标记数据为脏数据
                    for (ReportCalcVal reportCalcVal : colDimList) {
                        // For detail tables, a dirty cell in any header column of the same row
                        // marks the data dirty, so editing one field of a detail line saves the
                        // whole line.
                        if (cellDS.isDirty(cellDS.getCell(row, reportCalcVal.getCol()))) {
                            reportData.setDirty(true);
                            break;
                        }
                    }
                }

                // Gives the data a pre-allocated id if the cell had none, then indexes it so later
                // cells carrying this id take the existing-data branch.
                dataId = initDataId(dataId,idQueue,cell,reportData);
                if (!reportDataMap.containsKey(dataId)) {
                    reportDataMap.put(dataId, reportData);
                }
                // 同步单元格的溯源ID至报表数据中
                if (CollectionUtils.isNotEmpty(cell.getSourceIdList())) {
                    // An empty source list on the cell leaves the data's existing source ids
                    // untouched.
                    reportData.setSourceIdList(cell.getSourceIdList());
                }

                // 12、设置值
                handleSetVal(col, reportData, value, isRemark, colAndAuxiliaryMap, cell);
            }
            // 13、合并返回前端的报表的数据
            List<Long> deletedDataIdList = cellDS.getDeletedDataIdList();
            // Runs after the loop, so data built or matched for a deleted id is still dropped from
            // the list.
            if (CollectionUtils.isNotEmpty(deletedDataIdList)) {
                // 删除筛选掉的数据
                report.getReportDataList().removeIf(item -> deletedDataIdList.contains(item.getId()));
            }
            // 明细表清空索引并重排行号
            if (report.getTemplate().getTemplateType()==TemplateType.DETAIL){
                // Detail row numbers change below, so the cached index tree is cleared.
                report.clearIndexTree();
                // Renumbering must follow removals so the remaining lines are packed without gaps.
                this.resetDetailReportLine();
            }
            logger.info("数据转换结束报表数据数量{}", report.getReportDataList().size());
        }

    }

    private void resetDetailReportLine() {
        // Groups data with a row above 0 by row and sorts ascending; each distinct row gets the
        // next line number, e.g. rows 7, 9 and 15 with a start of 5 become 5, 6 and 7.
        Map<Integer, List<ReportData>> rowMap = report.getReportDataList().stream().filter(item -> item.getRow() > 0)
                .collect(Collectors.groupingBy(ReportData::getRow));
        TreeMap<Integer, List<ReportData>> sortedMap = new TreeMap<>(rowMap);

        // Whether the period type has a detail period shifts where data rows start in the
        // template.
        boolean hasDetailPeriod = report.getReportPeriodType().getDetailPeriodType() != null;
        int line = report.getTemplate().getTotalRow() + report.getTemplate().getDataStartRow(hasDetailPeriod);
        for (Map.Entry<Integer, List<ReportData>> entry : sortedMap.entrySet()) {
            List<ReportData> dataList = entry.getValue();
            for (ReportData data : dataList) {
                data.setRow(line);
                // Every renumbered data is marked dirty, even if its row did not move.
                data.setDirty(true);
            }
            line++;
        }
    }

    /**
     * 构造新报表数据
     * @param currDimInfoBean 维度信息
     * @param row 行
     * @param col 列
     * @return 新报表数据
     */
    private ReportData buildNewReportData(DimensionInfoBean currDimInfoBean, int row, int col) {
        ReportData reportData = new ReportData();
        reportData.setVersion(1);
        reportData.setLinkedReportId(report.getId());
        reportData.setDirty(true);
        reportData.setRow(row);
        reportData.setCol(col);

        // 定义临时变量，存储不在单元格上的维度
        List<TemplateDim> allTemplateDim = new ArrayList<>(report.getTemplate().getAllTemplateDim());
        // Only visible dimensions other than plan amount are candidates; each match is removed, so
        // what remains afterwards are dimensions not on the cell.
        Map<Long, TemplateDim> templateDimMap = allTemplateDim.stream().filter(
                item -> item.getDetailDimType() != DetailDimType.PLAN_AMOUNT && item.isVisible()).collect(
                Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
        List<TemplateDim> targetTplDimList = new ArrayList<>(allTemplateDim.size());
        TemplateDim metricTplDim = report.getTemplate().getMetricTplDim();
        for (Long dimId : currDimInfoBean.getDimensionIdList()) {
            // An id not present in the map adds null at that position, which keeps dimList aligned
            // with the member id list; the metric dimension kept apart from the layout is the template's own.
            TemplateDim tplDim = templateDimMap.remove(dimId);
            targetTplDimList.add(tplDim == null && metricTplDim != null && dimId.equals(metricTplDim.getDimensionId()) ? metricTplDim : tplDim);
        }
        reportData.setDimList(targetTplDimList);
        reportData.setDimValList(currDimInfoBean.getMemberIdList());
        // Takes the first period member, so the report must have at least one.
        reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
        reportData.setMainTable(report.getTemplate().isMainTable());
        reportData.setAmountUnit(report.getTemplate().getAmountUnit());

        // 初始化默认值
        reportData.setPlanAmt(BigDecimal.ZERO);
        reportData.setActAmt(BigDecimal.ZERO);
        reportData.setLockAmt(BigDecimal.ZERO);
        reportData.setOffsetAmt(BigDecimal.ZERO);
        reportData.setReportPlanAmt(BigDecimal.ZERO);
        reportData.setOriginalPlanAmt(BigDecimal.ZERO);
        // All amounts start at zero; handleSetVal then overwrites the value (and plan amount for
        // detail tables).
        reportData.setValue(BigDecimal.ZERO);

        // Leftover dimensions mean the data has information not placed on the cell, e.g. a visible
        // remark dimension outside the layout, so it is flagged as auxiliary.
        if (templateDimMap.size() > 0) {
            reportData.setAuxiliaryInfo(true);
        }

        return reportData;
    }

    /**
     * 提取数值或备注
     * @param col 列
     * @param reportData 报表数据
     * @param value 值
     * @param isRemark 是否是备注
     * @param colAndAuxiliaryMap 列和辅助信息的映射
     * @param cell 单元格
     */
    private void handleSetVal(int col, ReportData reportData, Object value, boolean isRemark, Map<Integer, Long> colAndAuxiliaryMap, CacheCell cell) {
        ReportTemplate template = report.getTemplate();
        TemplateType templateType = template.getTemplateType();

        if (isRemark) {
            // dimensionId is null when the column is not the start column of a remark item.
            Long dimensionId = colAndAuxiliaryMap.get(col);
            // A null remark is stored as an empty string, both as remark and as auxiliary value.
            String remark = (value == null) ? "" : value.toString();
            reportData.setRemark(remark);
            reportData.putAuxiliaryVal(dimensionId, remark);
        } else {
            BigDecimal decimal;
            // 空值按0处理
            decimal = (value == null) ? BigDecimal.ZERO : new BigDecimal(value.toString());
            reportData.setBigDecimalValueOrDefault(decimal);
            // 明细表区别处理，需要同步到planAmt字段中
            if (templateType == TemplateType.DETAIL) {
                // Detail tables also keep the plan amount and the cell position in step with the
                // value just written.
                reportData.setPlanAmt(decimal);
                reportData.setRow(cell.getRow());
                reportData.setCol(cell.getCol());
            }
        }

        // 后端删除
        if (templateType == TemplateType.DETAIL) {
            // removeFlag stays true unless some non-page, non-expand dimension holds a non-zero
            // Long, a non-empty String or any Date.
            boolean removeFlag = true;
            List<TemplateDim> dimList = reportData.getDimList();

            List<TemplateDim> noPageDimList = dimList.stream()
                    .filter(item -> item != null && item.getLocation() != DimLocation.PAGE)
                    .collect(Collectors.toList());

            for (TemplateDim templateDim : noPageDimList) {
                Object dimVal = reportData.getDimValByDimType(templateDim.getDimType(), templateDim.getDetailDimType());
                // A Long of 0 counts as an empty member, so it does not keep the row alive.
                if ((dimVal instanceof Long) && !dimVal.equals(0L) && !(templateDim.isExpand())) {
                    removeFlag = false;
                    break;
                }
                if ((dimVal instanceof String) && StringUtils.isNotEmpty(dimVal.toString()) && !(templateDim.isExpand())) {
                    removeFlag = false;
                    break;
                }
                if ((dimVal instanceof Date) && !(templateDim.isExpand())) {
                    removeFlag = false;
                    break;
                }
            }
            // 清空值
            if (removeFlag && (reportData.getPlanAmt() == null || reportData.getPlanAmt().compareTo(BigDecimal.ZERO) == 0)) {
                report.getReportDataList().remove(reportData);
                cell.setDataId(null);
                cell.setSourceIdList(null);
            }
        }
    }

    /**
     * 获取数据列索引集
     * @param colDimValList 列维度值
     * @return 数据列索引集
     */
     private Set<Integer> getDataCellColSet(List<ReportCalcVal> colDimValList) {
        ReportTemplate template = report.getTemplate();
        TemplateType templateType = template.getTemplateType();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        Set<Integer> dataColSet = new HashSet<>(16);
        if (templateType == TemplateType.DETAIL) {
            // Detail data columns are those of the first expand dimension, or else of the
            // plan-amount dimension.
            Optional<TemplateDim> expandTplDim = allTemplateDim.stream().filter(TemplateDim::isExpand).findFirst();
            TemplateDim dataTplDim = null;
            if (expandTplDim.isPresent()) {
                dataTplDim = expandTplDim.get();
            } else {
                // 明细表计划金额字段
                dataTplDim = allTemplateDim.stream().filter(item -> item.getDetailDimType() != null && item.getDetailDimType() == DetailDimType.PLAN_AMOUNT).findFirst().get();
            }
            TemplateDim finalDataTplDim = dataTplDim;
            // Every column in each matching item's range is added, e.g. col 4 to endCol 6 yields
            // 4, 5 and 6.
            colDimValList.stream().filter(item -> item.getDimensionId() != null && item.getDimensionId().equals(finalDataTplDim.getDimensionId())).forEach(item -> {
                for (int col = item.getCol(); col <= item.getEndCol(); col++) {
                    dataColSet.add(col);
                }
            });
        } else {
            // 固定表全部是数据列
            colDimValList.forEach(item -> {
                for (int col = item.getCol(); col <= item.getEndCol(); col++) {
                    dataColSet.add(col);
                }
            });
        }
        return dataColSet;
    }

    /**
     * 获取总行数
     * @param colDimValList 列维度值
     * @return 总行数
     */
    private int getTotalRow(List<ReportCalcVal> colDimValList) {
        ReportTemplate template = report.getTemplate();
        // colRow is the deepest header row, or 0 when there are no column items.
        int colRow = colDimValList.stream().max(Comparator.comparing(ReportCalcVal::getRow)).map(ReportCalcVal::getRow)
                .orElse(0);
        // 明细表的汇总行
        if (template.getTemplateType() != TemplateType.DETAIL) {
            return colRow;
        }
        // Only detail tables with a total-row column dimension add rows below the header.
        long totalColCount = template.getColDimList().stream().filter(TemplateDim::isTotalRow).count();
        if (totalColCount < 1) {
            return colRow;
        }
        Optional<TemplateDim> currencyOptional = template.getColDimList().stream()
                .filter(templateDim -> templateDim.getDimType() == DimensionType.CURRENCY).findFirst();
        if (currencyOptional.isPresent()) {
            TemplateDim currencyDim = currencyOptional.get();
            // An expanded currency adds one total row; otherwise one per member, e.g. colRow 2
            // with 3 currency members gives 5.
            if (currencyDim.isExpand()) {
                return colRow + 1;
            } else {
                return colRow + currencyDim.getMemberScope().size();
            }
        }
        // Without a currency dimension a single total row is assumed.
        return colRow + 1;
    }

    /**
     * Returns the existing id, or polls the next pre-allocated one and writes it to the cell; the
     * id is always set on the report data.
     */
    private Long initDataId (Long dataId,Deque<Long>idQueue,CacheCell cell,ReportData reportData){
        if(dataId==null){
            dataId = idQueue.poll();
            cell.setDataId(dataId);
        }
        reportData.setId(dataId);
        return dataId;
    }
}
