/*
 * Builds spreadsheet formulas for a plan change report and locks the cells that hold them. execute
 * reads the adjust-data-type dimension of the plan system to find the members for current plan
 * amount, adjustment amount and after-adjustment amount, plus the optional after-adjustment
 * available, lock and real amounts. It then walks every calc model of the report model. Columns
 * are matched by comparing column header values with member ids, and data cells are paired across
 * columns by their position within each group. getFormula turns a target cell and its operand
 * cells into a Formula of A1-style references joined by a single operator.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

import org.apache.poi.ss.util.CellReference;

/**
 * @Description 预算调整设置，单元格公式和可编辑性
 */
public class PlanChangeFormulaAction implements IReportDataProcessAction {
    private static final Log logger = LogFactory.getLog(PlanChangeFormulaAction.class);
    protected ReportDataSource report;
    protected FundPlanSystem system;

    /**
     * The report must be a PlanChangeReport, because execute casts it to read the record bill
     * status.
     */
    public PlanChangeFormulaAction(FundPlanSystem system,ReportDataSource report) {
        this.system=system;
        this.report = report;
    }

    @Override
    public void execute(ReportModel reportModel) {
        BillStatus  recordBillStatus = ((PlanChangeReport)report).getRecordBillStatus();
        List<Dimension> dimList = system.getDimList();
        // get() throws NoSuchElementException when the system has no adjust-data-type dimension.
        // The same happens below when any of the three required members is missing, so these are
        // preconditions of execute.
        Dimension adJustDim = dimList.stream()
                .filter(item -> item.getDimType() == DimensionType.ADJUSTDATATYPE).findFirst().get();
        List<DimMember> allDimMemberList = adJustDim.getAllDimMemberList();
        DimMember currPlanAmtMember = allDimMemberList.stream()
                .filter(item -> item.getNumber().equals(PlanChangeReferIndex.CURRENTPLANAMT.getValue()))
                .findFirst().get();
        DimMember justMember = allDimMemberList.stream()
                .filter(item -> item.getNumber().equals(PlanChangeReferIndex.ADJUSTAMT.getValue()))
                .findFirst().get();
        DimMember afterJustMember = allDimMemberList.stream()
                .filter(item -> item.getNumber().equals(PlanChangeReferIndex.AFTERADJUSTAMT.getValue()))
                .findFirst().get();


        // The available-after-adjustment member is optional. Once it is present, its formula needs
        // both lock and real amounts; if either is missing, a KDBizException stops the action
        // before any cell is touched.
        Optional<DimMember> afterJustAbleOptional = allDimMemberList.stream()
                .filter(item -> item.getNumber().equals(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue()))
                .findFirst();
        DimMember afterJustAbleMemberT = null;
        DimMember lockAmtMemberT = null;
        DimMember realAmtMemberT = null;
        if (afterJustAbleOptional.isPresent()) {
            Optional<DimMember> lockAmtOptional = allDimMemberList.stream()
                    .filter(item -> item.getNumber().equals(PlanChangeReferIndex.LOCKAMT.getValue())).findFirst();
            Optional<DimMember> realAmtOptional = allDimMemberList.stream()
                    .filter(item -> item.getNumber().equals(PlanChangeReferIndex.REALAMT.getValue())).findFirst();
            if (!lockAmtOptional.isPresent() || !realAmtOptional.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("参考指标包含调整后可用余额时必须包含预占用额度和已执行额度",
                        "PlanChangeFormulaAction_0", "tmc-fpm-business", new Object[0]));
            }
            afterJustAbleMemberT = afterJustAbleOptional.get();
            realAmtMemberT = realAmtOptional.get();
            lockAmtMemberT = lockAmtOptional.get();
        }
        // These are effectively final copies, so the lambdas below can read the members. They stay
        // null when the available-after-adjustment member is absent, which skips the second block.
        DimMember afterJustAbleMember = afterJustAbleMemberT;
        DimMember lockAmtMember = lockAmtMemberT;
        DimMember realAmtMember = realAmtMemberT;



        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();

            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            // Data cells are grouped by row, so each target cell can find its operand cells in the
            // same row.
            Map<Integer, List<ReportCalcVal>> rowDataListMap = dataValList.stream()
                    .collect(Collectors.groupingBy(ReportCalcVal::getRow));

            // currColIndex counts the distinct target columns seen so far. It starts at -1 so the
            // first column becomes 0, and currCol holds the previous cell's column to detect a
            // change.
            int currColIndex = - 1;
            int currCol = -1;
            List<ReportCalcVal> afterJustColList = colDimValList.stream()
                    .filter(item -> afterJustMember.getId().equals(item.getValue())).collect(Collectors.toList());
            // This list stays in column-header order. The second block reuses it to find the
            // after-adjustment column that pairs with each available column.
            List<Integer> afterJustColIndexList = afterJustColList.stream().map(ReportCalcVal::getCol)
                    .collect(Collectors.toList());

            // After-adjustment formulas are set only while the record is staged or committed; the
            // available-balance block below runs whatever the status.
            if (recordBillStatus == BillStatus.STAGE || recordBillStatus == BillStatus.COMMITTED) {
                List<Integer> currPlanAmtColIndexList = colDimValList.stream()
                        .filter(item -> currPlanAmtMember.getId().equals(item.getValue()))
                        .map(ReportCalcVal::getCol).sorted().collect(Collectors.toList());
                List<Integer> justColIndexList = colDimValList.stream()
                        .filter(item -> justMember.getId().equals(item.getValue()))
                        .map(ReportCalcVal::getCol).sorted().collect(Collectors.toList());

                // Sorting target cells by column keeps all cells of one column together, which the
                // index counter below relies on.
                List<ReportCalcVal> afterJustDataValList = dataValList.stream()
                        .filter(item -> afterJustColIndexList.contains(item.getCol()))
                        .sorted(Comparator.comparing(ReportCalcVal::getCol)).collect(Collectors.toList());

                for (int i = 0; i < afterJustDataValList.size(); i++) {
                    ReportCalcVal reportCalcVal = afterJustDataValList.get(i);
                    // The k-th distinct after-adjustment column is paired with the k-th sorted
                    // current plan column and the k-th sorted adjustment column. Example:
                    // after-adjustment columns 4 and 7, current plan 2 and 5, adjustment 3 and 6.
                    // Cells of column 4 get index 0 and use columns 2 and 3; cells of column 7 get
                    // index 1 and use columns 5 and 6.
                    currColIndex = reportCalcVal.getCol() == currCol ? currColIndex : currColIndex + 1;
                    final int finalCurrColIndex = currColIndex;

                    List<ReportCalcVal> rowDataList = rowDataListMap.get(reportCalcVal.getRow());

                    // Operands come from the same row as the target and keep that row's list
                    // order. With cells at row 2, columns 2 and 3 listed in that order, the target
                    // at column 4 gets E3 = C3 + D3.
                    List<ReportCalcVal> rightList = rowDataList.stream().filter(item -> item.getCol() == currPlanAmtColIndexList.get(finalCurrColIndex)
                            || item.getCol() == justColIndexList.get(finalCurrColIndex)).collect(Collectors.toList());
                    Formula formula = getFormula(reportCalcVal, rightList, FormulaSymbolEnum.PLUS);
                    // Computed cells are disabled so the user cannot overwrite the formula result.
                    reportCalcVal.setEnable(false);
                    reportCalcVal.setFormula(formula);
                    currCol = reportCalcVal.getCol();
                }
            }
            if(afterJustAbleMember!=null){
                //设置调整后可用余额的计算公式
                //调整后可用余额=调整后金额-预占用额-已使用额
                List<ReportCalcVal> afterJustAbleColList = colDimValList.stream().filter(item -> {
                    return afterJustAbleMember.getId().equals(item.getValue());
                }).collect(Collectors.toList());
                List<Integer> afterJustAbleColIndexList = afterJustAbleColList.stream().map(ReportCalcVal::getCol)
                        .collect(Collectors.toList());

                List<Integer> lockAmtColIndexList = colDimValList.stream().filter(item ->
                                lockAmtMember.getId().equals(item.getValue()))
                        .map(ReportCalcVal::getCol).sorted().collect(Collectors.toList());

                List<Integer> realAmtColIndexList = colDimValList.stream().filter(item ->
                                realAmtMember.getId().equals(item.getValue()))
                        .map(ReportCalcVal::getCol).sorted().collect(Collectors.toList());

                List<ReportCalcVal> afterJustAbleDataValList = dataValList.stream()
                        .filter(item -> afterJustAbleColIndexList.contains(item.getCol()))
                        .sorted(Comparator.comparing(ReportCalcVal::getCol)).collect(Collectors.toList());

                // The counters and the row map are rebuilt so the second pass numbers the
                // available columns from zero on its own.
                rowDataListMap = dataValList.stream().collect(Collectors.groupingBy(ReportCalcVal::getRow));
                currColIndex = - 1;
                currCol = -1;
                for (int i=0;i<afterJustAbleDataValList.size();i++) {
                    ReportCalcVal reportCalcVal = afterJustAbleDataValList.get(i);
                    currColIndex = reportCalcVal.getCol() == currCol ? currColIndex : currColIndex + 1;
                    final int finalCurrColIndex = currColIndex;

                    List<ReportCalcVal> rowDataList = rowDataListMap.get(reportCalcVal.getRow());
                    // The after-adjustment operand is added first so it is the minuend. Lock and
                    // real amounts follow in row order, and MINUS between all three gives
                    // after-adjustment minus lock minus real.
                    List<ReportCalcVal> rightList = rowDataList.stream()
                            .filter(item -> item.getCol() ==  afterJustColIndexList.get(finalCurrColIndex)).collect(Collectors.toList());

                    rightList.addAll(rowDataList.stream().filter(item -> item.getCol() == lockAmtColIndexList.get(finalCurrColIndex)
                            || item.getCol() == realAmtColIndexList.get(finalCurrColIndex)).collect(Collectors.toList()));

                    Formula formula = getFormula(reportCalcVal,rightList,FormulaSymbolEnum.MINUS);
                    reportCalcVal.setEnable(false);
                    reportCalcVal.setFormula(formula);
                    currCol = reportCalcVal.getCol();
                }
            }


        }
    }

    /**
     * The left value is the target cell's A1 reference. Each operand becomes a named value,
     * carrying the cell's current value as a string when it has one, and is followed by the
     * operator symbol. Example: operands C3 and D3 with PLUS build C3, +, D3, +, and removeLast
     * drops the trailing plus. An empty operand list makes removeLast throw
     * NoSuchElementException.
     */
    private Formula getFormula(ReportCalcVal leftCalcVal, List<ReportCalcVal> dataValList, FormulaSymbolEnum symbolEnum) {
        Formula formula = new Formula();

        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        // CellReference takes a zero-based row and column, so row 0, column 0 formats as A1.
        leftOperationVal.setName(new CellReference(leftCalcVal.getRow(),leftCalcVal.getCol()).formatAsString());
        formula.setLeftVal(leftOperationVal);

        Deque<IFormulaOperator> operator = new LinkedList<>();

        for (ReportCalcVal reportCalcVal:dataValList) {
            String excelPost = new CellReference(reportCalcVal.getRow(),reportCalcVal.getCol()).formatAsString();
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(excelPost);
            if(reportCalcVal.getValue()!=null){
                rightVal.setValue(reportCalcVal.getValue().toString());
            }
            operator.add(rightVal);

            FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(symbolEnum);
            operator.add(addSymbol);
        }
        operator.removeLast();
        formula.setOperator(operator);
        return formula;
    }




}
