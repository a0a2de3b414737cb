/*
 * Copies the remark text entered in the reference-period remark columns of a spreadsheet cell
 * source back into the reference report data list. receiveReportData first works out which columns
 * are both reference and remark columns from the column dimension tree. It then indexes the
 * existing data by id and by dimension, and reserves one global id for each unbound cell in those
 * columns. Next it walks every cell and binds it to a record: by data id, else by a dimension
 * lookup, else to a new record that buildNewReportData creates and appends to the shared list. The
 * list passed to the constructor is changed in place, and cells without a data id are given one.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.DimensionIndexMapGenerator;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.ISpreadDataReceiver;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

public class SpreadReferenceDataReceiver implements ISpreadDataReceiver {

    private static final Log logger = LogFactory.getLog(SpreadReferenceDataReceiver.class);
    private Report report;
    /**
     * Read to build the indexes, and also appended to when a cell needs a new record, so the
     * caller's list grows.
     */
    private List<ReportData> referenceReportDataList;

    public SpreadReferenceDataReceiver(Report report, List<ReportData> referenceReportDataList) {
        this.report = report;
        this.referenceReportDataList = referenceReportDataList;
    }

    @Override
    public void receiveReportData(FundPlanSystem system, CellDataSource cellDS) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SpreadReferenceDataReceiver.class.getSimpleName())) {
            logger.info("参考期间cell数据转成report数据,reportId:{},报表数据数量{}", report.getId(), referenceReportDataList.size());
            span.addTag("Pre-work");
            // Indexes the existing reference data by dimension members, so a cell without a usable
            // data id can still find its record.
            ReportDataIndexQueryMap<Long> bmpMap = DimensionIndexMapGenerator.build(referenceReportDataList);
            CacheCellMeta meta = cellDS.getMeta();
            ReportCalcTree colDimTree = meta.getColDimTree();

            List<ReportCalcVal> colDimList = colDimTree.getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());

            // For example, a header with col 3 and endCol 5 that is both reference and remark adds
            // 3, 4 and 5; the loop below skips cells in every other column.
            Set<Integer> remarkInRefColIndex = new HashSet<>(16);
            colDimList.forEach(item -> {
                if(item.isReferenceCell() && item.isRemarkCell()){
                    for(int colIndex =  item.getCol();colIndex <= item.getEndCol();colIndex++){
                        remarkInRefColIndex.add(colIndex);
                    }
                }
            });

            // Every column from col to endCol of each header is keyed here, so a cell in a later
            // column of a span gets the header's dimensionId when its auxiliary value is stored.
            Map<Integer, Long> colAndAuxiliaryMap = new HashMap<>(16);
            colDimList.stream()
                .filter(ReportCalcVal::isRemarkCell)
                .filter(ReportCalcVal::isReferenceCell).forEach(item -> {
                    for (int colIndex = item.getCol(); colIndex <= item.getEndCol(); colIndex++) {
                        colAndAuxiliaryMap.put(colIndex, item.getDimensionId());
                    }
                });
            // Only records that already have an id are keyed here; Collectors.toMap throws
            // IllegalStateException if two records share an id.
            Map<Long, ReportData> reportDataMap = referenceReportDataList.stream().filter(reportData-> reportData.getId() != null)
                .collect(Collectors.toMap(ReportData::getId, Function.identity()));
            span.addTag("data processing");
            List<CacheCell> allCells = cellDS.getAllCell();
            // Counts the unbound cells in the remark columns, so the queue holds one id for each
            // cell that may need to poll one below.
            int count = (int)allCells.stream().filter(o->o.getDataId() == null && remarkInRefColIndex.contains(o.getCol())).count();
            Deque<Long> idQueue = new LinkedList<>();
            // The id request is made only when at least one id is needed, and all ids come in a
            // single batch.
            if(count > 0){
                long[] idArr = DB.genGlobalLongIds(count);
                for (long id: idArr) {
                    idQueue.offer(id);
                }
            }

            for (CacheCell cell : allCells) {
                int row = cell.getRow();
                int col = cell.getCol();
                Object value = cell.getValue();
                boolean isRemarkAndRef = remarkInRefColIndex.contains(col);
                if(!isRemarkAndRef){
                    continue;
                }
                DimensionInfoBean currDimInfoBean = cellDS.getDimensionInfo(col, row);
                ReportData reportData = null;
                Long dataId = (Long)cell.getDataId();
                if (dataId != null && reportDataMap.containsKey(dataId)) {
                    reportData = reportDataMap.get(dataId);
                    // The dirty state comes from the cell source only while it is unset, so a
                    // value set earlier is kept.
                    if (reportData.isDirty() == null) {
                        reportData.setDirty(cellDS.isDirty(cell));
                    }
                } else {
                    //进行数据反查，有数据则复用数据，没有则新增
                    boolean needCreate = true;
                    // Reached when the cell has no id or an id that is not among the loaded
                    // records.
                    Long reportDataId = bmpMap.find(currDimInfoBean);
                    if (reportDataMap.containsKey(reportDataId)) {
                        reportData = reportDataMap.get(reportDataId);
                        needCreate = false;
                    }
                    if (needCreate) {// 新增的数据行
                        reportData = buildNewReportData(currDimInfoBean, row, col);
                        // Appended so the caller sees the new record; its map entry is added
                        // below, once its id is known.
                        referenceReportDataList.add(reportData); //加入新增的引用报表数据
                        // The builder marks new records dirty; when the cell already carried an
                        // id, the cell source's dirty state replaces that.
                        if(dataId != null){
                            reportData.setDirty(cellDS.isDirty(cell));
                        }
                    }
                }
                if(reportData == null){
                    continue;
                }
                if(dataId == null) {
                    // With two unbound cells, the first takes idArr[0] and the second idArr[1].
                    // The id is written onto the cell as well, so the cell and the record share
                    // the same id.
                    dataId = idQueue.poll();
                    cell.setDataId(dataId);
                }
                // The cell's id is written onto the record, also when the record was found through
                // the dimension lookup.
                reportData.setId(dataId);
                // Registers the record so that later cells carrying the same id reuse it instead
                // of creating another.
                if(!reportDataMap.containsKey(dataId)){
                    reportDataMap.put(dataId, reportData);
                }
                // 设置报表数据值
                Long dimensionId = colAndAuxiliaryMap.get(col);
                // A null cell value is stored as an empty string, both as the remark and under the
                // header's dimension id.
                String remark = value == null ? "" : value.toString();
                reportData.setRemark(remark);
                reportData.putAuxiliaryVal(dimensionId, remark);

            }
            logger.info("数据转换结束报表数据数量{}", referenceReportDataList.size());
        }

    }

    /**
     * Builds a fresh reference record for a cell: version 1, dirty, linked to this report, all
     * amounts zero, with dimensions taken from the cell's dimension info.
     */
    private ReportData buildNewReportData (DimensionInfoBean currDimInfoBean, int row, int col) {
        ReportData reportData = new ReportData();
        reportData.setVersion(1);
        reportData.setLinkedReportId(report.getId());
        reportData.setDirty(true);
        reportData.setRow(row);
        reportData.setCol(col);
        List<TemplateDim> allTemplateDim = new ArrayList<>(report.getTemplate().getAllTemplateDim());
        // Only visible template dimensions that are not of PLAN_AMOUNT detail type are kept; a
        // duplicate dimension id makes toMap throw.
        Map<Long, TemplateDim> templateDimMap = allTemplateDim.stream().filter(item-> item.getDetailDimType() != DetailDimType.PLAN_AMOUNT && item.isVisible()).collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
        List<TemplateDim> targetTplDimList = new ArrayList<>(allTemplateDim.size());
        // Removing each matched dimension leaves in the map only the template dimensions the cell
        // lacks; an id that is not in the map adds a null entry.
        for (Long dimId : currDimInfoBean.getDimensionIdList()) {
            targetTplDimList.add(templateDimMap.remove(dimId));
        }
        reportData.setDimList(targetTplDimList);
        reportData.setDimValList(currDimInfoBean.getMemberIdList());
        // Uses the first period member, so an empty period list throws IndexOutOfBoundsException.
        reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
        reportData.setMainTable(report.getTemplate().isMainTable());
        reportData.setAmountUnit(report.getTemplate().getAmountUnit());
        reportData.setPlanAmt(BigDecimal.ZERO);   // 计划金额
        reportData.setActAmt(BigDecimal.ZERO);     // 实际金额
        reportData.setLockAmt(BigDecimal.ZERO);    // 锁定金额
        reportData.setOffsetAmt(BigDecimal.ZERO);
        reportData.setReportPlanAmt(BigDecimal.ZERO); // 报表计划
        reportData.setOriginalPlanAmt(BigDecimal.ZERO);
        reportData.setValue(BigDecimal.ZERO);
        // Any dimension left over marks the record as auxiliary. For example, visible dimensions
        // A, B and C with a cell carrying A and B leave C, so the flag is set.
        if(templateDimMap.size() > 0){
            reportData.setAuxiliaryInfo(true);
        }
        return reportData;
    }
}
