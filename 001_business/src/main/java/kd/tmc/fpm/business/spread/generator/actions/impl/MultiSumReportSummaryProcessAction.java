/*
 * Appends a grand-total row to each calculation model of a multi-row, multi-column report and
 * gives the summary cells of every summary row a sum formula. execute hands each ReportCalcModel
 * to process, which first adds the total row header and its summary data cells, so later steps
 * treat the new row like any other summary row. process then pairs each summary row header with
 * the header one column to its left that ends on the same row. getLittleSummaryConsumer uses that
 * pair to build, per data column, a formula adding either the nested summaries one column deeper
 * or the detail rows in that scope.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.model.FormulaInfo;

/**
 * 多行多列模板，小合计小计总合计行动处理类
 */
public class MultiSumReportSummaryProcessAction implements IReportDataProcessAction {

    /**
     * Both fields are read only by the start log line in execute.
     */
    private FundPlanSystem fundPlanSystem;
    private ReportDataSource reportDataSource;
    private static final Log logger = LogFactory.getLog(MultiSumReportSummaryProcessAction.class);

    public MultiSumReportSummaryProcessAction(FundPlanSystem fundPlanSystem, ReportDataSource reportDataSource) {
        this.fundPlanSystem = fundPlanSystem;
        this.reportDataSource = reportDataSource;
    }

    @Override
    public void execute(ReportModel reportModel) {
        logger.info("MultiSumReportSummaryProcessAction start :体系【{}】，查询到的数据量：{}", fundPlanSystem.getName(),
                reportDataSource.getReportDataList().size());
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        // A null or empty model list leaves the report untouched and skips the end log line.
        if (EmptyUtil.isEmpty(reportCalcModelList)) {
            return;
        }
        reportCalcModelList.stream().forEach(this::process);
        logger.info("MultiSumReportSummaryProcessAction end ");
    }

    /**
     * Order matters: the total row is added before the summary list and key map are built, so the
     * total header is paired and gets formulas like the others, and its data cells are in the
     * index the consumer builds.
     */
    private void process(ReportCalcModel reportCalcModel) {
        // 添加总合计行维度，和合计样式数据格子
        addTotalSummary(reportCalcModel);

        // The summary list includes the total header just added. The map below keys every row
        // header by its last spanned row and its column, e.g. a header at row 2 spanning 4 rows in
        // column 0 gets key "5_0"; Collectors.toMap throws IllegalStateException if two headers
        // share a key.
        List<ReportCalcVal> rowLittleSummaryList = reportCalcModel.getRowDimValList().stream()
                .filter(ReportCalcVal::isSummary).collect(Collectors.toList());
        // 行维度数据按格子最后一个行索引作为键的map
        Map<String, ReportCalcVal> rowDimRowColMap = reportCalcModel.getRowDimValList().stream()
                .collect(Collectors.toMap(reportCalcVal -> String.join("_"
                        , String.valueOf(reportCalcVal.getRow() + reportCalcVal.getRowSpan() - 1)
                        , String.valueOf(reportCalcVal.getCol())), Function.identity()));
        // Built once per model, after the total cells exist, so its row and column index of data
        // cells includes them.
        BiConsumer<ReportCalcVal, ReportCalcVal> littleSummaryConsumer = getLittleSummaryConsumer(reportCalcModel, rowLittleSummaryList);


        for (ReportCalcVal rowLittleSummary : rowLittleSummaryList) {
            int row = rowLittleSummary.getRow();
            int col = rowLittleSummary.getCol();
            // A summary at row 5, column 1 looks up "5_0", the parent header in column 0 whose
            // span ends on that row; the total header sits at column 0 with one row, so its key
            // finds the total header itself.
            String key = String.join("_", String.valueOf(row)
                    , String.valueOf(rowLittleSummary.isTotalSummary() ? col : col - 1));
            ReportCalcVal rowDim = rowDimRowColMap.get(key);
            // A summary with no parent ending on its row gets no formula.
            if (Objects.isNull(rowDim)) {
                continue;
            }

            // 小合计小计公式
            littleSummaryConsumer.accept(rowLittleSummary, rowDim);
        }
    }

    /**
     * The total row goes one below the highest row header, e.g. headers up to row 9 give row 10;
     * with no row headers it is row 1.
     */
    private void addTotalSummary(ReportCalcModel reportCalcModel) {
        // 新增的总合计行索引
        int totalSummaryRow = reportCalcModel.getRowDimValList().stream().map(ReportCalcVal::getRow)
                .max(Integer::compareTo).orElse(0) + 1;
        // 新增总合计维度
        createTotalSummaryDim(reportCalcModel, totalSummaryRow);
        createTotalSummaryCell(reportCalcModel, totalSummaryRow);
    }

    /**
     * One cell is added per column from the first column header that carries a dimension id up to
     * the last column header, so leading columns without a dimension id get no total cell.
     */
    private void createTotalSummaryCell(ReportCalcModel reportCalcModel, int totalSummaryRow) {

        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        // 新增的总合计行最大最小列索引
        int maxCol = reportCalcModel.getColDimValList().stream().map(ReportCalcVal::getCol).max(Integer::compareTo).orElse(0);

        int minCol = reportCalcModel.getColDimValList().stream().filter(reportCalcVal1 -> EmptyUtil.isNoEmpty(reportCalcVal1.getDimensionId()))
                .map(ReportCalcVal::getCol).min(Integer::compareTo).orElse(0);

        // 新增总合计数据格子
        for (int col = minCol; col <= maxCol; col++) {
            // Each new cell is a one-by-one amount cell marked as summary and not enabled; the
            // summary flag is what lets the consumer give it a formula.
            ReportCalcVal reportCalcVal = new ReportCalcVal();
            reportCalcVal.setRow(totalSummaryRow);
            reportCalcVal.setCol(col);
            ReportValueType amountType = new ReportValueType();
            amountType.setReportCellType(ReportCellType.AMOUNT);
            reportCalcVal.setValueType(amountType);
            reportCalcVal.setColSpan(1);
            reportCalcVal.setRowSpan(1);
            reportCalcVal.setSummary(true);
            reportCalcVal.setEnable(false);
            dataValList.add(reportCalcVal);
        }

    }

    /**
     * Runs before createTotalSummaryCell, and getColDimValList().get(0) throws
     * IndexOutOfBoundsException when a model has no column headers.
     */
    private void createTotalSummaryDim(ReportCalcModel reportCalcModel, int totalSummaryRow) {
        List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();

        // 列维度列索引起始值（总合计显示在第一列，合并单元格数用）
        int startColIndex = reportCalcModel.getColDimValList().get(0).getCol();

        // The header starts at column 0 and spans every column before the first column header,
        // e.g. a first column header at column 3 gives colSpan 3.
        ReportCalcVal totalSummaryDim = new ReportCalcVal();
        // 总合计在第一列
        totalSummaryDim.setCol(0);
        totalSummaryDim.setRow(totalSummaryRow);
        // 合并单元格列
        totalSummaryDim.setColSpan(startColIndex);
        String totalSummaryRowName = ResManager.loadKDString("合计", "MultiSumReportSummaryProcessAction_0", "tmc-fpm-business", new Object[0]);
        totalSummaryDim.setDisplayVal(totalSummaryRowName);
        totalSummaryDim.setValue(totalSummaryRowName);
        ReportValueType type = new ReportValueType();
        type.setReportCellType(ReportCellType.TEXT);
        totalSummaryDim.setValueType(type);
        totalSummaryDim.setRowSpan(1);
        // The summary flag puts this header in the summary list of process; the total flag makes
        // the key lookup use its own column and the formula scope start at the first row header.
        totalSummaryDim.setTotalSummary(true);

        totalSummaryDim.setSummary(true);
        rowDimValList.add(totalSummaryDim);
    }


    /**
     * Returns a function that takes a summary header and its parent header and sets formulas on
     * the summary cells of that summary row; the indexes are built once per model, and an empty
     * summary list gives a function that does nothing.
     */
    private BiConsumer<ReportCalcVal, ReportCalcVal> getLittleSummaryConsumer(ReportCalcModel reportCalcModel, List<ReportCalcVal> rowLittleSummaryList) {
        // The row-to-column index below throws IllegalStateException if two data cells share a row
        // and a column.
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();

        if (rowLittleSummaryList.size() == 0) {
            return (littleSummaryDim, inRowDim) -> {

            };
        }

        // 数据行|列 -> 数据map
        Map<Integer, Map<Integer, ReportCalcVal>> rowColDataMap = dataValList.stream()
                .collect(Collectors.groupingBy(ReportCalcVal::getRow
                        , Collectors.mapping(Function.identity(), Collectors.toMap(ReportCalcVal::getCol, Function.identity()))));

        // 小合计小计列索引
        Map<Integer, List<ReportCalcVal>> littleSummaryColMap = rowLittleSummaryList.stream().collect(Collectors.groupingBy(ReportCalcVal::getCol));

        // 数据列 最大最小列索引
        int maxCol = reportCalcModel.getColDimValList().stream().map(ReportCalcVal::getCol).max(Integer::compareTo).orElse(0);

        // Same column bounds as createTotalSummaryCell computes, so the formula loop visits
        // exactly the columns that got total cells.
        int minCol = reportCalcModel.getColDimValList().stream().filter(reportCalcVal -> EmptyUtil.isNoEmpty(reportCalcVal.getDimensionId()))
                .map(ReportCalcVal::getCol).min(Integer::compareTo).orElse(0);

        // The lowest row header row is the scope start for the total row.
        int minRow = reportCalcModel.getRowDimValList().stream().map(ReportCalcVal::getRow).min(Integer::compareTo).orElse(0);
        return (littleSummaryDim, inRowDim) -> {
            int row = littleSummaryDim.getRow();
            int col = littleSummaryDim.getCol();
            // Scope rows run from start inclusive to end exclusive: a parent at row 2 spanning 4
            // rows gives rows 2 to 5; the total row at row 10 with headers from row 1 gives rows 1
            // to 10, since its parent is itself.
            int inRowDimRowStart = littleSummaryDim.isTotalSummary() ? minRow : inRowDim.getRow();
            int inRowDimRowEnd = inRowDim.getRow() + inRowDim.getRowSpan();
            // Rows under a header from this column on that is a lower member or a summary.
            Set<Integer> lowerRows = reportCalcModel.getRowDimValList().stream()
                    .filter(rowDim -> rowDim.getCol() >= col && (rowDim.getLevel() > 0 || rowDim.isSummary()))
                    .flatMap(rowDim -> IntStream.range(rowDim.getRow(), rowDim.getRow() + rowDim.getRowSpan()).boxed())
                    .collect(Collectors.toSet());

            // Only columns where the summary row holds a summary cell get a formula; other columns
            // are skipped.
            for (int currentCol = minCol; currentCol <= maxCol; currentCol++) {
                ReportCalcVal currentLittleSummaryCell = rowColDataMap.getOrDefault(row, Collections.emptyMap()).get(currentCol);

                if (Objects.isNull(currentLittleSummaryCell) || !currentLittleSummaryCell.isSummary()) {
                    continue;
                }
                // 被合计的小计列
                List<ReportCalcVal> littleSummaryAddList = littleSummaryColMap.getOrDefault(col + 1, Collections.emptyList())
                        .stream().filter(reportCalcVal -> reportCalcVal.getRow() >= inRowDimRowStart && reportCalcVal.getRow() < inRowDimRowEnd)
                        .collect(Collectors.toList());

                // currentCol is copied because the stream lambda below needs an effectively final
                // value. The list above holds the summary headers one column to the right whose
                // rows fall in the scope, e.g. the column 1 summaries for the total row.
                int currentColFinal = currentCol;
                FormulaInfo formulaInfo = new FormulaInfo(currentLittleSummaryCell);

                // When nested summaries exist, only their cells in this column are added, so their
                // detail rows are not counted twice; null or non-summary cells are dropped.
                if (EmptyUtil.isNoEmpty(littleSummaryAddList)) {
                    littleSummaryAddList.stream().map(littleSummaryAdd -> rowColDataMap
                                    .getOrDefault(littleSummaryAdd.getRow(), Collections.emptyMap()).get(currentColFinal))
                            .filter(Objects::nonNull)
                            .filter(ReportCalcVal::isSummary)
                            .forEach(reportCalcVal -> formulaInfo.add(reportCalcVal, FormulaSymbolEnum.PLUS));

                    formulaInfo.end();
                } else {
                    // With no nested summaries, the formula adds the cells in this column of the
                    // rows whose headers are all top members of the scope, from the parent's first
                    // row up to the summary row.
                    boolean added = false;
                    // The loop stops before the summary row itself, e.g. a scope of rows 2 to 5
                    // with the summary at row 5 adds rows 2, 3 and 4 unless they lie under a lower
                    // member or a summary.
                    for (int currentRow = inRowDimRowStart; currentRow < row; currentRow++) {
                        ReportCalcVal reportCalcVal = rowColDataMap
                                .getOrDefault(currentRow, Collections.emptyMap()).get(currentCol);
                        if (!Objects.isNull(reportCalcVal) && !lowerRows.contains(currentRow)) {
                            formulaInfo.add(reportCalcVal, FormulaSymbolEnum.PLUS);
                            added = true;
                        }
                    }
                    // end() is called only when at least one term was added.
                    if (added) {
                        formulaInfo.end();
                    }
                }
            }
        };
    }
}
