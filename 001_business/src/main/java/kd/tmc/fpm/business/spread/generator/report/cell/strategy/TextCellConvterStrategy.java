/*
 * Turns a report value into a TEXT cell with no widget value. The "@" text format is added to the
 * base style, so the cell's content is shown as text rather than read as a number.
 */
package kd.tmc.fpm.business.spread.generator.report.cell.strategy;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.generator.report.cell.AbsCellConvterStrategy;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * @description: 文本单元格转换策略
 */

public class TextCellConvterStrategy extends AbsCellConvterStrategy {

    public TextCellConvterStrategy(ReportCalcVal calcVal, CellDimTypeEnum cellDimType) {
        super(calcVal, cellDimType);
    }

    @Override
    protected void setFeatureVal(Cell cell, ReportCalcVal calcVal){
        cell.setCellType(CellTypeEnum.TEXT);
        cell.setWidgetValue(null);
    }

    /**
     * 设置单元格样式
     */
    protected void setCellStyle(Cell cell, CellStyleInfo cellStyle, CellDimTypeEnum cellDimType) {
        super.setCellStyle(cell, cellStyle, cellDimType);
        // "@" is the spreadsheet text format, so input like "007" keeps its leading zeros.
        cellStyle.setFm("@");
    }


}
