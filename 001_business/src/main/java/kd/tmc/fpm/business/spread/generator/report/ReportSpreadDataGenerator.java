/*
 * Builds the spread Book for a report by converting every calculation value of a ReportCalcModel
 * into a Cell through the per-type strategies of CellDataConvterFactory. The full generate sizes
 * one Sheet from the header values and fills it with cells. The list overload converts only data
 * values, for partial refreshes after a calculation. Null lists give no cells, and null elements
 * are dropped.
 */
package kd.tmc.fpm.business.spread.generator.report;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.generator.report.cell.CellDataConvterFactory;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

public class ReportSpreadDataGenerator implements IReportSpreadDataGenerator {

    public Book generate(ReportCalcModel reportCalcModel) {
        Sheet sheet = new Sheet();
        // The row extent comes from the highest row among column-dimension values, and the column
        // extent from the highest column among row-dimension values; data and extension values are
        // not consulted.
        Optional<ReportCalcVal> rowEndInxOp = reportCalcModel.getColDimValList().stream().max(Comparator.comparing(ReportCalcVal::getRow));
        Optional<ReportCalcVal> colEndInxOp = reportCalcModel.getRowDimValList().stream().max(Comparator.comparing(ReportCalcVal::getCol));
        // Indices are zero-based, so the end index is one past the maximum: a highest column of 3
        // gives colEndInx 4, and an empty header list gives 0.
        sheet.setColEndInx(colEndInxOp.map((o) -> o.getCol() + 1).orElseGet(() -> {
            return 0;
        }));
        sheet.setRowEndInx(rowEndInxOp.map((o) -> o.getRow() + 1).orElseGet(() -> {
            return 0;
        }));
        // Cells are added in a fixed order: column dims, row dims, data, then extension values,
        // each tagged with its own CellDimTypeEnum.
        List<Cell> cells = new ArrayList(10) {
            {   // 此处依靠{}对内部类进行修饰
                this.addAll(ReportSpreadDataGenerator.this.converToCell(reportCalcModel.getColDimValList(), CellDimTypeEnum.COLDIMS));
                this.addAll(ReportSpreadDataGenerator.this.converToCell(reportCalcModel.getRowDimValList(), CellDimTypeEnum.ROWDIMS));
                this.addAll(ReportSpreadDataGenerator.this.converToCell(reportCalcModel.getDataValList(), CellDimTypeEnum.DATADIMS));
                this.addAll(ReportSpreadDataGenerator.this.converToCell(reportCalcModel.getExtValList(), CellDimTypeEnum.EXTDIMS));
            }
        };
        sheet.setCellList(cells);
        return new Book(sheet);
    }

    @Override
    public List<Cell> generate(List<ReportCalcVal> reportCalcVals) {
        // Every value passed here is tagged as a data cell, so header or extension values given to
        // this overload lose their dimension type.
        return converToCell(reportCalcVals, CellDimTypeEnum.DATADIMS);
    }

    private List<Cell> converToCell(List<ReportCalcVal> reportCalcValCol, CellDimTypeEnum cellDimType) {
        // Null or empty input returns a new empty list rather than null.
        if (reportCalcValCol == null || reportCalcValCol.size() == 0) {
            return new ArrayList(0);
        } else {
            // Null elements are filtered out, so the result can be shorter than the input and its
            // positions need not line up with it.
            List<Cell> cells = (List) reportCalcValCol.stream().filter(Objects::nonNull).map((calcVal) -> {
                return this.converToCell(calcVal, cellDimType);
            }).collect(Collectors.toList());
            return cells;
        }
    }

    private Cell converToCell(ReportCalcVal reportCalcVal, CellDimTypeEnum cellDimType) {
        if (null == reportCalcVal) {
            return null;
        } else {
            // The value type's ReportCellType picks the strategy, and that strategy builds a fresh
            // Cell.
            ReportCellType type = reportCalcVal.getValueType().getReportCellType();
            return CellDataConvterFactory.createCellConvter(type, reportCalcVal, cellDimType).convter();
        }
    }

}
