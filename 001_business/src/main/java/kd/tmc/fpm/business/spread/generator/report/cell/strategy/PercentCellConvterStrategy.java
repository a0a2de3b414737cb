/*
 * Turns a report value into a percentage cell. The cell is stored with the AMOUNT type, so it is a
 * percentage only through its display format. A display value above 1 gets a red font in
 * setFeatureVal, and setCellStyle copies the cell's existing font color into the style it builds.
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
 * @description: 百分比单元格转换策略
 */

public class PercentCellConvterStrategy extends AbsCellConvterStrategy {

    public PercentCellConvterStrategy(ReportCalcVal calcVal, CellDimTypeEnum cellDimType) {
        super(calcVal, cellDimType);
    }
    
    @Override
    protected void setFeatureVal(Cell cell, ReportCalcVal calcVal){
        // Percent cells reuse the AMOUNT type, and only the "%" format below tells them apart.
        cell.setCellType(CellTypeEnum.AMOUNT);
        cell.setWidgetValue(null);
        // 值大于1红色显示
        String value = calcVal.getDisplayVal();
        // The test is strictly greater than 1, so "1.25" turns red and "1" does not. A display
        // value that is not numeric throws NumberFormatException.
        if (value != null && !value.trim().isEmpty() && BigDecimal.ONE.compareTo(new BigDecimal(value)) < 0) {
            CellStyleInfo tStyleInfo = cell.getStyleInfo();
            // Builds a style when the cell has none, so the red font has somewhere to live.
            if (tStyleInfo == null) {
                tStyleInfo = new CellStyleInfo();
            }
            tStyleInfo.setFrc("#FF0000");

            cell.setStyleInfo(tStyleInfo);
        }
    }

    @Override
    protected Object dealValue(Object value) {
        // Same conversion as the amount strategy: blank becomes "", and "0.1250" becomes 0.125.
        if (value == null || value.toString().trim().isEmpty()) value = "";
        else value = new BigDecimal(value.toString()).stripTrailingZeros();
        return value;
    }

    /**
     * 设置单元格样式
     */
    protected void setCellStyle(Cell cell, CellStyleInfo cellStyle, CellDimTypeEnum cellDimType) {
        super.setCellStyle(cell, cellStyle, cellDimType);
        cellStyle.setHa(HorizontalAlignEnum.RIGHT);
        // Multiplies by 100 and keeps four decimals, so 0.125 shows as 12.5000%.
        cellStyle.setFm("#,##0.0000%");
        // Reads the font color already on the cell, such as the red set in setFeatureVal, so the
        // style built here keeps it.
        CellStyleInfo tStyleInfo = cell.getStyleInfo();
        if (tStyleInfo != null) {
            // 沿用单元格已设置的字体颜色
            cellStyle.setFrc(tStyleInfo.getFrc());
        }
    }

}
