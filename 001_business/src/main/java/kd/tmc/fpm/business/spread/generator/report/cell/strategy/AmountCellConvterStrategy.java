/*
 * Turns a report value into an amount cell. It marks the cell as AMOUNT with no widget value and
 * converts the raw value to a BigDecimal with trailing zeros removed. It then lays right alignment
 * and a grouped two-decimal format over the base class style.
 */
package kd.tmc.fpm.business.spread.generator.report.cell.strategy;

import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.generator.report.cell.AbsCellConvterStrategy;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;
import kd.tmc.fpm.spread.widget.style.HorizontalAlignEnum;

/**
 * @description: 金额单元格转换策略
 */

public class AmountCellConvterStrategy extends AbsCellConvterStrategy {

    private static final Integer DEFAULT_AMTPRECISION = 4;

    public AmountCellConvterStrategy(ReportCalcVal calcVal, CellDimTypeEnum cellDimType) {
        super(calcVal, cellDimType);
    }

    @Override
    protected void setFeatureVal(Cell cell, ReportCalcVal calcVal){
        cell.setCellType(CellTypeEnum.AMOUNT);
        cell.setWidgetValue(null);
    }

    @Override
    protected Object dealValue(Object value) {
        // Null or blank input becomes an empty string. Any other text must parse as a decimal, so
        // "12.500" becomes 12.5, and text that is not a number throws NumberFormatException.
        if (value == null || value.toString().trim().isEmpty()) value = "";
        else value = new BigDecimal(value.toString()).stripTrailingZeros();
        return value;
    }

    /**
     * 设置单元格样式
     */
    protected void setCellStyle(Cell cell, CellStyleInfo cellStyle, CellDimTypeEnum cellDimType) {
        // The base style is applied first, so the alignment and format set below override it.
        super.setCellStyle(cell, cellStyle, cellDimType);
        cellStyle.setHa(HorizontalAlignEnum.RIGHT);
        // Displays grouping and two decimals, so 1234.5 shows as 1,234.50.
        cellStyle.setFm("#,##0.00");

    }
}
