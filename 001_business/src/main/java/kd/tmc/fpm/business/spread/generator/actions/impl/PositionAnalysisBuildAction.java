/*
 * Appends three net-position rows (opening balance, net inflow for the period and closing balance)
 * below the row area of the first calculation model of a cash-flow report, with one value cell per
 * data column. The constructor resolves the account-type, currency and subject dimensions once.
 * execute then adds the label cells, builds a row-to-flow-code map and a flow-code-to-subtotal-row
 * map, and fills the columns from left to right. Opening balance takes the period-start amount for
 * the column's currency and links to the closing balance of the previous column with the same
 * currency. Net inflow is built from the inflow and outflow subtotal rows, and closing balance
 * adds the two.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.model.FormulaInfo;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * <h3>PositionAnalysisBuildAction</h3>
 * 增加现金流量分析各净头寸行
 */
public class PositionAnalysisBuildAction implements IReportDataProcessAction {

    // 期初余额
    private PeriodStartBalance balanceResult;
    private FundPlanSystem system;
    private Dimension accountTypeDimension;
    /**
     * Maps each account-type member id to its member number, which serves as the flow-type code
     * compared with FlowType numbers; toMap throws on duplicate ids.
     */
    private Map<Long, String> accountTypeMemberType;
    private Dimension currencyDm;
    private Map<Long, DimMember> currencyMemberMap;
    private Dimension subjectDim;
    /**
     * Localized texts for the three labels, passed in this order to createPositionReportCalcVal,
     * whose result execute then reads by index 0, 1 and 2.
     */
    private String PERIOD_START_BALANCE_NAME = ResManager.loadKDString("期初余额", "PositionAnalysisBuildAction_0", "tmc-fpm-business", new Object[0]);
    private String CLEAN_FLOW_IN_BALANCE_NAME = ResManager.loadKDString("本期净流入", "PositionAnalysisBuildAction_1", "tmc-fpm-business", new Object[0]);
    private String PERIOD_END_BALANCE_NAME = ResManager.loadKDString("期末余额", "PositionAnalysisBuildAction_2", "tmc-fpm-business", new Object[0]);

    public PositionAnalysisBuildAction(FundPlanSystem system, PeriodStartBalance balanceResult) {
        this.system = system;
        this.balanceResult = balanceResult;
        // findFirst().get() throws when the system has no account-type dimension, so construction
        // requires one.
        accountTypeDimension = this.system.getDimList().stream().filter(item -> item.getDimType() == DimensionType.ACCOUNTTYPE).findFirst().get();
        accountTypeMemberType = accountTypeDimension.getMemberList().stream().collect(Collectors.toMap(DimMember::getId, DimMember::getNumber));
        currencyDm = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        // Keyed by member id so that setPeriodStart can turn a column's currency member id into
        // the member whose source id the balance lookup needs.
        currencyMemberMap = currencyDm.getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));
        subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
    }

    @Override
    public void execute(ReportModel reportModel) {
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        if (EmptyUtil.isEmpty(reportCalcModelList)) {
            return;
        }

        // Only the first calculation model receives the position rows.
        ReportCalcModel currReportCalcModel = reportCalcModelList.get(0);

        // 行维度最大行
        List<ReportCalcVal> rowDimValList = currReportCalcModel.getRowDimValList();
        // Position rows start at maxRow + 2, leaving one empty row. For example, with maxRow 10
        // the labels land on rows 12, 13 and 14, so the closing-balance row is maxRow + 4, which
        // setPeriodStart relies on.
        int maxRow = rowDimValList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).orElse(0);

        // 创建期初余额、本期净流入、期末余额
        List<ReportCalcVal> positionReportCalcValList = createPositionReportCalcVal(maxRow + 2, PERIOD_START_BALANCE_NAME, CLEAN_FLOW_IN_BALANCE_NAME, PERIOD_END_BALANCE_NAME);
        positionReportCalcValList.forEach( reportCalcVal -> currReportCalcModel.getExtValList().add(reportCalcVal));

        // 列维度最大列
        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();
        int maxCol = colDimValList.stream().map(ReportCalcVal::getCol).max(Integer::compareTo).orElse(0);

        // 列维度为汇总的列
        Set<Integer> summaryColSet = colDimValList.stream().filter(ReportCalcVal::isSummary).map(ReportCalcVal::getCol).collect(Collectors.toSet());


        Map<Integer, String> littleFlowMap = getLittleFlowMap(rowDimValList);
        // Keys each subject-dimension subtotal cell by the flow code of its row, so that the IN
        // and OUT numbers find the inflow and outflow subtotal rows; when two cells share a code,
        // the first one wins.
        Map<String, ReportCalcVal> reportCalcValMap = rowDimValList.stream().filter( rcv -> Objects.equals(subjectDim.getId(), rcv.getDimensionId()))
                .filter(ReportCalcVal::isSummary).collect(Collectors.toMap(reportCalcVal -> littleFlowMap.get(reportCalcVal.getRow()),Function.identity(), (a, b) -> a));

        // 数据列从第三列开始
        for (int i = 2; i <= maxCol; i++) {
            // The label cells are read here only for their row numbers.
            ReportCalcVal periodStart = positionReportCalcValList.get(0);
            ReportCalcVal cleanFlowIn = positionReportCalcValList.get(1);
            ReportCalcVal periodEnd = positionReportCalcValList.get(2);

            boolean isColSummary = summaryColSet.contains(i);

            ReportCalcVal periodStartValueCell = createPositionValueCell(i, periodStart.getRow(), isColSummary);
            ReportCalcVal cleanFlowInValueCell = createPositionValueCell(i, cleanFlowIn.getRow(), isColSummary);
            ReportCalcVal periodEndValueCell = createPositionValueCell(i, periodEnd.getRow(), isColSummary);

            currReportCalcModel.getExtValList().add(periodStartValueCell);
            currReportCalcModel.getExtValList().add(cleanFlowInValueCell);
            currReportCalcModel.getExtValList().add(periodEndValueCell);

            // Summary columns keep their '--' text cells and get no formulas. The loop runs from
            // left to right because setPeriodStart refers to closing-balance cells that earlier
            // passes added for lower columns.
            if (!isColSummary) {
                setPeriodStart(currReportCalcModel, periodStartValueCell, maxRow);
                setCleanFlowIn(currReportCalcModel, cleanFlowInValueCell, reportCalcValMap);
                setPeriodEnd(periodEndValueCell, periodStartValueCell, cleanFlowInValueCell);
            }
        }
    }

    // 获取行维度现金流类型字典：行号 -> 现金流类型编码
    private Map<Integer, String> getLittleFlowMap(List<ReportCalcVal> rowDimValList) {
        Map<Integer, String> rowFlowMap = new HashMap<>(16);
        for (ReportCalcVal rowDimVal : rowDimValList) {
            if (!Objects.equals(accountTypeDimension.getId(), rowDimVal.getDimensionId())) {
                continue;
            }
            // 获取现金流类型编码
            String flow = accountTypeMemberType.get(rowDimVal.getValue());
            // Members without a number are skipped, so their rows get no flow code.
            if (EmptyUtil.isEmpty(flow)) {
                continue;
            }

            int row = rowDimVal.getRow();
            // A merged account-type cell covers rowSpan rows, and every row it spans gets the
            // code; for example, row 4 with rowSpan 3 maps rows 4, 5 and 6.
            for (int i = row; i < rowDimVal.getRowSpan() + row; i++) {
                rowFlowMap.put(i, flow);
            }
        }
        return rowFlowMap;
    }

    /**
     * Closing balance is the opening-balance cell plus the net-inflow cell of the same column.
     */
    private void setPeriodEnd(ReportCalcVal periodEnd, ReportCalcVal periodStart, ReportCalcVal cleanFlowInValueCell) {
        new FormulaInfo(periodEnd).add(periodStart, FormulaSymbolEnum.PLUS)
                .add(cleanFlowInValueCell, FormulaSymbolEnum.PLUS).end();
    }

    /**
     * Turns a cell into a '--' summary cell; the leftward walk in setPeriodStart skips cells that
     * carry this summary flag.
     */
    private void setLineIfSummary(ReportCalcVal reportCalcVal) {
        reportCalcVal.setValue("--");
        reportCalcVal.setDisplayVal("--");
        reportCalcVal.setSummary(true);
    }

    private void setPeriodStart(ReportCalcModel currReportCalcModel, ReportCalcVal positionValueCell, int maxRow) {
        int col = positionValueCell.getCol();
        // maxRow is the last row of the row-dimension area and is used here to read the column's
        // dimension members, in this case its currency.
        DimensionInfoBean dimensionInfo = currReportCalcModel.getDimensionInfo(col, maxRow);
        Object currencyMemberId = dimensionInfo.getMemberByDimensionId(currencyDm.getId());
        DimMember currencyMember = currencyMemberMap.get(currencyMemberId);

        // 上一列币别相同时，引用前面最近的非汇总列的期末余额
        if (col > 2) {
            int currentCol = col - 1;
            DimensionInfoBean endDimensionInfo = currReportCalcModel.getDimensionInfo(currentCol, maxRow + 2 + 2);
            if (Objects.nonNull(endDimensionInfo) && Objects.equals(endDimensionInfo.getMemberByDimensionId(currencyDm.getId()), currencyMemberId)) {
                ReportCalcVal reportCalcVal;
                // Walks left past summary closing cells until it reaches a non-summary one; each
                // column it visits must already have a closing-balance cell.
                while ((reportCalcVal = currReportCalcModel.getReportCalcVal(currentCol, maxRow + 4)).isSummary()) {
                    currentCol--;
                }
                new FormulaInfo(positionValueCell).add(reportCalcVal, FormulaSymbolEnum.PLUS).end();
            }
        }

        // The period-start amount for the currency's source id is stored as the cell value in
        // addition to any formula set above; when no currency member can be resolved, the cell
        // keeps its 0.
        if (Objects.nonNull(currencyMember)) {
            BigDecimal amount = balanceResult.getAmount(currencyMember.getSourceId());
            positionValueCell.setDisplayVal(amount.toPlainString());
            positionValueCell.setValue(amount);
        }
    }

    /**
     * Net inflow is the inflow subtotal minus the outflow subtotal of the same column; when
     * neither subtotal row exists, the cell keeps 0 and gets no formula.
     */
    private void setCleanFlowIn(ReportCalcModel currReportCalcModel, ReportCalcVal positionValueCell, Map<String, ReportCalcVal> reportCalcValMap) {
        FormulaInfo formulaInfo = new FormulaInfo(positionValueCell);
        ReportCalcVal flowInReportCalcVal = reportCalcValMap.get(FlowType.IN.getNumber());
        ReportCalcVal flowOutReportCalcVal = reportCalcValMap.get(FlowType.OUT.getNumber());
        if (EmptyUtil.isEmpty(flowInReportCalcVal) && EmptyUtil.isEmpty(flowOutReportCalcVal)) {
            return;
        }

        if (EmptyUtil.isEmpty(flowInReportCalcVal)) {
            ReportCalcVal reportCalcVal = currReportCalcModel.getReportCalcVal(positionValueCell.getCol(), flowOutReportCalcVal.getRow());
            if (Objects.isNull(reportCalcVal)) {
                return;
            }
            // With only an outflow row, a leading minus makes the formula the negated outflow.
            formulaInfo.add(FormulaSymbolEnum.MINUS).add(reportCalcVal, FormulaSymbolEnum.MINUS).end();
            return;
        }

        // 流入对应的单元格
        ReportCalcVal reportCalcValIn = currReportCalcModel.getReportCalcVal(positionValueCell.getCol(), flowInReportCalcVal.getRow());
        formulaInfo.add(reportCalcValIn, FormulaSymbolEnum.MINUS);
        if (EmptyUtil.isNoEmpty(flowOutReportCalcVal)) {
            ReportCalcVal reportCalcVal = currReportCalcModel.getReportCalcVal(positionValueCell.getCol(), flowOutReportCalcVal.getRow());
            if (Objects.isNull(reportCalcVal)) {
                return;
            }
            formulaInfo.add(reportCalcVal, FormulaSymbolEnum.MINUS);
        }
        formulaInfo.end();
    }

    /**
     * Builds the value cell for one position row in one column: an amount cell with value 0, or a
     * '--' text summary cell in summary columns.
     */
    private ReportCalcVal createPositionValueCell(int col, int row, boolean isColSummary) {
        ReportCalcVal inDataCalVal = new ReportCalcVal();
        inDataCalVal.setRow(row);
        inDataCalVal.setCol(col);
        inDataCalVal.setColSpan(1);
        inDataCalVal.setRowSpan(1);
        inDataCalVal.setEnable(true);
        ReportValueType reportValueType = new ReportValueType();
        reportValueType.setReportCellType(isColSummary ? ReportCellType.TEXT : ReportCellType.AMOUNT);
        inDataCalVal.setValueType(reportValueType);
        inDataCalVal.setDisplayVal("0");
        inDataCalVal.setValue(0);
        if (isColSummary) {
            this.setLineIfSummary(inDataCalVal);
        }
        return inDataCalVal;
    }

    // 期初，流入，期末
    private List<ReportCalcVal> createPositionReportCalcVal(int startRow, String... positionNames) {
        // Returns an empty list when no names are given; execute passes three.
        if (Objects.isNull(positionNames) || positionNames.length == 0) {
            return Collections.emptyList();
        }

        List<ReportCalcVal> positionReportCalcValList = new ArrayList<>(positionNames.length);
        for (String positionName : positionNames) {
            ReportCalcVal startAmountCalcVal = new ReportCalcVal();
            startAmountCalcVal.setCol(0);
            // Each label takes the next row and covers columns 0 and 1, to the left of the data
            // columns, which start at index 2.
            startAmountCalcVal.setRow(startRow++);
            startAmountCalcVal.setColSpan(2);
            ReportValueType type = new ReportValueType();
            type.setReportCellType(ReportCellType.TEXT);
            startAmountCalcVal.setValueType(type);
            startAmountCalcVal.setRowSpan(1);
            startAmountCalcVal.setDisplayVal(positionName);
            startAmountCalcVal.setValue(positionName);
            // Labels are disabled, unlike the enabled value cells.
            startAmountCalcVal.setEnable(false);
            positionReportCalcValList.add(startAmountCalcVal);
        }

        return positionReportCalcValList;
    }
}
