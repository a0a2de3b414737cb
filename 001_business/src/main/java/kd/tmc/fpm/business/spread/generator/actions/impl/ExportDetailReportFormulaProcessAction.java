/*
 * Writes sum formulas for the total rows of detail templates when a report is exported. Non-detail
 * templates, and summary lists whose first matching cell is not a total cell, are handed to the
 * parent's processSummary. Each total-row cell then collects the data cells it sums. Without a
 * currency dimension, it takes every other data cell in its column. Over a little-summary column,
 * it takes selected total-row cells plus their currency info. Otherwise it looks up data cells
 * through a dimension-info index that is offset by rowOffset.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class ExportDetailReportFormulaProcessAction extends DetailReportFormulaProcessAction{

    private static final Log logger = LogFactory.getLog(ExportDetailReportFormulaProcessAction.class);
    /**
     * 计算合计行时定位维度信息所用的行偏移量
     */
    private int rowOffset = 3;

    public ExportDetailReportFormulaProcessAction(FundPlanSystem system, ReportDataSource report) {
        super(system, report);
    }

    /**
     * Stops without calling the parent when summaryDataList is empty.
     */
    @Override
    protected void processSummary(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, FormulaProcessV3Action.CalcValColQueryIndex queryIndex, Predicate<ReportCalcVal> sumPredicate, Predicate<ReportCalcVal> colLittleSumCellFilter) {
        ReportTemplate template = this.report.getTemplate();
        if (template.getTemplateType() != TemplateType.DETAIL) {
            super.processSummary(reportCalcModel, summaryDataList, queryIndex, sumPredicate, colLittleSumCellFilter);
            return;
        }
        if (EmptyUtil.isEmpty(summaryDataList)) {
            logger.info("不存在需要汇总的cell");
            return;
        }
        // 筛选合计行单元格
        List<ReportCalcVal> totalRowCells = summaryDataList.stream().filter(sumPredicate).collect(Collectors.toList());
        // Only the first cell matching sumPredicate is checked; if it is not a total cell, the
        // whole list goes to the parent.
        if (EmptyUtil.isEmpty(totalRowCells) || !totalRowCells.get(0).isTotalSummary()) {
            logger.info("不存在合计行的cell");
            super.processSummary(reportCalcModel, summaryDataList, queryIndex, sumPredicate, colLittleSumCellFilter);
            return;
        }
        // 需要考虑多币别 多原币所有的情况
        FormulaProcessV3Action.CalcValColQueryIndex queryTotalRowIndex = buildIndex(reportCalcModel, rowOffset);
        ReportDataIndexQueryMap<String> indexQueryMap = queryTotalRowIndex.getIndexQueryMap();
        Map<String, ReportCalcVal> dataMap = queryTotalRowIndex.getDataMap();
        Optional<TemplateDim> currencyOptional = template.getColDimList()
                .stream().filter(templateDim -> templateDim.getDimType() == DimensionType.CURRENCY)
                .findFirst();
        for (ReportCalcVal reportCalcVal : totalRowCells) {
            int col = reportCalcVal.getCol();
            int row = reportCalcVal.getRow();
            Map<String, Object> currencyInfoMap = null;
            List<ReportCalcVal> reportCalcValList;
            // 汇总数据单元格
            // 1. 无币别维度
            if (!currencyOptional.isPresent()) {
                // Takes every data cell in the same column except those on the total cell's own
                // row.
                reportCalcValList = reportCalcModel.getDataValList()
                        .stream().filter(ReportCalcVal::isDataCell)
                        .filter(rcv -> rcv.getCol() == col && rcv.getRow() != reportCalcVal.getRow())
                        .collect(Collectors.toList());
            } else if (reportCalcVal.isTotalSummaryOfLittleSummary()) { // 小计列上的合计格子需要另做处理
                // When currencyInfoMap is set, the currency-aware getSumFormula is used below
                // instead of getSumFormulaForTotalRow.
                reportCalcValList = filterSumItems(totalRowCells, reportCalcVal);
                currencyInfoMap = getCurrencyInfoMap(reportCalcModel, reportCalcValList);
            } else {
                // 按维度信息查找同列的数据单元格
                DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(col, row - this.rowOffset);
                filterNullIfNeed(dimensionInfo);
                List<String> list = indexQueryMap.findList(dimensionInfo);
                // With no index hit, this cell gets no formula and the loop moves on.
                if (EmptyUtil.isEmpty(list)) {
                    continue;
                }
                // Index keys are deduplicated, keys with no data cell are dropped, and only cells
                // in the total cell's own column are kept.
                reportCalcValList = list.stream().distinct().map(dataMap::get)
                        .filter(Objects::nonNull)
                        .filter(rcv -> rcv.getCol() == reportCalcVal.getCol())
                        .collect(Collectors.toList());
            }
            if (currencyInfoMap != null) {
                reportCalcVal.setFormula(getSumFormula(reportCalcVal, reportCalcValList, currencyInfoMap));
            } else {
                reportCalcVal.setFormula(getSumFormulaForTotalRow(reportCalcVal, reportCalcValList));
            }
        }

    }

}
