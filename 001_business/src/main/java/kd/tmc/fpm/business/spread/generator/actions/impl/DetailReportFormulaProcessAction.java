/*
 * Builds sum formulas for the total rows of detail reports, handing other template types, and
 * summaries whose first kept cell is not a total-summary cell, to the inherited processing. For
 * each total cell it collects the cells to add: every data cell in its column when the template
 * has no currency column dimension, the block of cells before it when it totals little summaries,
 * or otherwise the cells whose main-dimension members match it, found through the index built by
 * buildIndex. The collected cells become a plus-joined formula over spreadsheet references, or a
 * currency-aware formula from the parent class, after which percent values are handled.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.util.CellReference;

/**
 * 明细表公式处理（基于 v3 版）
 **/
public class DetailReportFormulaProcessAction extends FormulaProcessV3Action {

    private static final Log logger = LogFactory.getLog(DetailReportFormulaProcessAction.class);

    public DetailReportFormulaProcessAction(FundPlanSystem system, ReportDataSource report) {
        super(system, report);
    }

    /**
     * Which path runs depends on the template type and on whether the first cell kept by
     * sumPredicate is a total-summary cell.
     */
    @Override
    protected void processSummary(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, CalcValColQueryIndex queryIndex, Predicate<ReportCalcVal> sumPredicate, Predicate<ReportCalcVal> colLittleSumCellFilter) {

        ReportTemplate template = this.report.getTemplate();
        if (template.getTemplateType() != TemplateType.DETAIL) {
            super.processSummary(reportCalcModel, summaryDataList, queryIndex, sumPredicate, colLittleSumCellFilter);
            return;
        }
        // Returns without setting any formula when there is nothing to summarise.
        if (EmptyUtil.isEmpty(summaryDataList)) {
            logger.info("不存在需要汇总的cell");
            return;
        }

        List<ReportCalcVal>  totalRowCells= summaryDataList.stream().filter(sumPredicate).collect(Collectors.toList());
        if (!EmptyUtil.isEmpty(totalRowCells) && totalRowCells.get(0).isTotalSummary()) {
            // Row offset 0 means each indexed cell's dimension info is read at its own row.
            CalcValColQueryIndex queryTotalRowIndex = buildIndex(reportCalcModel, 0);
            ReportDataIndexQueryMap<String> indexQueryMap = queryTotalRowIndex.getIndexQueryMap();
            Map<String, ReportCalcVal> dataMap = queryTotalRowIndex.getDataMap();

            Optional<TemplateDim> currencyOptional = template.getColDimList().stream().filter(templateDim -> templateDim.getDimType() == DimensionType.CURRENCY).findFirst();

            for (ReportCalcVal reportCalcVal : totalRowCells) {
                int col = reportCalcVal.getCol();
                int row = reportCalcVal.getRow();
                List<ReportCalcVal> reportCalcValList;
                Map<String, Object> currencyInfoMap = null;
                if (!currencyOptional.isPresent()) {
                    // Without a currency column, a total adds every data cell in its column
                    // outside its own row, e.g. a total in column 4 sums all other column-4 data
                    // cells.
                    reportCalcValList = reportCalcModel.getDataValList().stream().filter(rcv -> rcv.getCol() == col && rcv.getRow() != reportCalcVal.getRow()).collect(Collectors.toList());
                } else {
                    if (reportCalcVal.isTotalSummaryOfLittleSummary()) {
                        // Totals of little summaries add the block chosen by filterSumItems and
                        // need the currency info map for the parent's sum formula.
                        reportCalcValList = filterSumItems(totalRowCells, reportCalcVal);
                        currencyInfoMap = this.getCurrencyInfoMap(reportCalcModel, reportCalcValList);
                    } else {
                        // Other totals use their own dimension info as a query on the index;
                        // matched keys are deduplicated and only cells in the same column are
                        // kept.
                        DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(col, row);
                        filterNullIfNeed(dimensionInfo);
                        List<String> list = indexQueryMap.findList(dimensionInfo);
                        // A total with no matching cells is skipped and keeps whatever formula it
                        // already had.
                        if (EmptyUtil.isEmpty(list)) {
                            continue;
                        }
                        reportCalcValList = list.stream().distinct().map(dataMap::get).filter(Objects::nonNull).filter(rcv -> rcv.getCol() == reportCalcVal.getCol()).collect(Collectors.toList());
                    }
                }

                // currencyInfoMap is set only in the little-summary branch, so only those totals
                // use the currency-aware formula.
                if (currencyInfoMap != null) {
                    reportCalcVal.setFormula(this.getSumFormula(reportCalcVal, reportCalcValList, currencyInfoMap));
                } else {
                    reportCalcVal.setFormula(this.getSumFormulaForTotalRow(reportCalcVal, reportCalcValList));
                }
                // Runs after the formula is set, for every total that was not skipped.
                handlePercentVal(reportCalcVal, reportCalcValList);
            }
        } else {
            logger.info("不存在合计行的cell");
            super.processSummary(reportCalcModel, summaryDataList, queryIndex, sumPredicate, colLittleSumCellFilter);
        }
    }

    /**
     * Returns the non-little-summary cells in the same row that lie strictly between the previous
     * little-summary total column and this one. With such totals at columns 3, 7, 10 and 12,
     * column 7 takes 4 to 6 and column 10 takes 8 and 9. Columns 3 and 12, the first and the last,
     * start from 0 and take 1 to 2 and every other cell in 1 to 11. With at most two such totals,
     * every one starts from 0.
     */
    protected List<ReportCalcVal> filterSumItems(List<ReportCalcVal> totalRowCells, ReportCalcVal reportCalcVal) {
        List<Integer> indexes = totalRowCells.stream().filter(rcv -> rcv.getRow() == reportCalcVal.getRow()).filter(ReportCalcVal::isTotalSummaryOfLittleSummary).sorted(Comparator.comparing(ReportCalcVal::getCol)).map(ReportCalcVal::getCol).collect(Collectors.toList());
        Integer previousSumColIndex = 0;
        int currentCol = reportCalcVal.getCol();
        int currentIdx = indexes.indexOf(currentCol);
        int lastIdx = indexes.size() - 1;
        if (indexes.size() > 2 && currentIdx >= 1 && currentIdx < lastIdx) {
            previousSumColIndex = indexes.get(currentIdx - 1);
        }

        int beginCol = previousSumColIndex;
        // The comparisons are strict, so column 0 and the total's own column are never included.
        List<ReportCalcVal> result = totalRowCells.stream().filter(rcv -> !rcv.isTotalSummaryOfLittleSummary()).filter(rcv -> rcv.getRow() == reportCalcVal.getRow()).filter(rcv -> rcv.getCol() > beginCol && rcv.getCol() < reportCalcVal.getCol()).collect(Collectors.toList());
        return result;
    }

    /**
     * Builds "target = ref1 + ref2 + ..." where each reference is the cell's A1 form, e.g. row 4,
     * column 2 gives "C5". A cell's value is attached as text when it is not null, and an empty
     * list yields a formula with no operators.
     */
    protected Formula getSumFormulaForTotalRow(ReportCalcVal leftCalcVal, List<ReportCalcVal> reportCalcValList) {
        Formula formula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName((new CellReference(leftCalcVal.getRow(), leftCalcVal.getCol())).formatAsString());
        formula.setLeftVal(leftOperationVal);
        Deque<IFormulaOperator> operator = new LinkedList<>();
        Iterator<ReportCalcVal> iterator = reportCalcValList.iterator();

        while (iterator.hasNext()) {
            ReportCalcVal reportCalcVal = iterator.next();
            int currCol = reportCalcVal.getCol();
            int currRow = reportCalcVal.getRow();
            String excelPost = (new CellReference(currRow, currCol)).formatAsString();
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(excelPost);
            if (reportCalcVal.getValue() != null) {
                rightVal.setValue(reportCalcVal.getValue().toString());
            }

            operator.add(rightVal);
            FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
            operator.add(addSymbol);
        }
        // Drops the trailing plus added after the last operand.
        if (CollectionUtils.isNotEmpty(operator)) {
            operator.removeLast();
        }

        formula.setOperator(operator);
        return formula;
    }

    /**
     * Indexes cells that are data or amount cells and are neither reference nor summary cells.
     * Each cell is indexed by its main-dimension members, and dataMap maps each col-row key back
     * to its cell. rowOffset is subtracted from the row before the dimension info is read.
     */
    protected CalcValColQueryIndex buildIndex(ReportCalcModel reportCalcModel, int rowOffset) {
        List<CalcValColRowInfo> calcValColRowInfoList = reportCalcModel.getDataValList().stream().filter(reportCalcVal1 -> reportCalcVal1.isDataCell() || this.isAmountType(reportCalcVal1)).filter((reportCalcVal1) -> !reportCalcVal1.isReferenceCell()).filter((reportCalcVal1) -> !reportCalcVal1.isSummary()).map(CalcValColRowInfo::new).collect(Collectors.toList());
        ReportDataIndexQueryMap<String> map = new ReportDataIndexQueryMap<>(calcValColRowInfoList.size());
        Set<Long> mainDimensionIds = this.system.getMainDimList().stream().map(Dimension::getId).collect(Collectors.toSet());
        Map<String, ReportCalcVal> dataMap = new HashMap<>(calcValColRowInfoList.size());
        Iterator<CalcValColRowInfo> calcValColRowInfoIterator = calcValColRowInfoList.iterator();

        while (calcValColRowInfoIterator.hasNext()) {
            CalcValColRowInfo calcValColRowInfo = calcValColRowInfoIterator.next();
            ReportCalcVal reportCalcVal = calcValColRowInfo.getReportCalcVal();

            // The dimension id list and member id list are parallel and are read at the same
            // index.
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow() - rowOffset);
            filterNullIfNeed(dimensionInfo);
            List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
            List<Object> memberIdList = dimensionInfo.getMemberIdList();
            for (int i = 0; i < dimensionIdList.size(); ++i) {

                Long dimensionId = dimensionIdList.get(i);
                if (mainDimensionIds.contains(dimensionId)) {
                    // Member ids of main dimensions must be Long here, otherwise the cast throws
                    // ClassCastException.
                    Long memberId = (Long) memberIdList.get(i);
                    map.addData(dimensionId, memberId, calcValColRowInfo.getColRow());
                }
            }

            // A later cell with the same col-row key replaces an earlier one.
            dataMap.put(calcValColRowInfo.getColRow(), reportCalcVal);
        }

        return new CalcValColQueryIndex(map, dataMap);
    }

    /**
     * Returns false instead of failing when the value type or its cell type is missing.
     */
    private boolean isAmountType(ReportCalcVal reportCalcVal) {
        if (reportCalcVal.getValueType() == null) {
            return false;
        } else if (reportCalcVal.getValueType().getReportCellType() == null) {
            return false;
        } else {
            return reportCalcVal.getValueType().getReportCellType() == ReportCellType.AMOUNT;
        }
    }
}
