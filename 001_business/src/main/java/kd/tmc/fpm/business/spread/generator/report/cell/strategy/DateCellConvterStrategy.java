/*
 * Turns a report value into a date cell. The cell is typed DATE with no widget value, and the raw
 * value, read as epoch milliseconds, is formatted to a year/month/day string. The style is centred
 * and uses the same short pattern, so the stored text and the display agree.
 */
package kd.tmc.fpm.business.spread.generator.report.cell.strategy;

import java.util.Date;

import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.generator.report.cell.AbsCellConvterStrategy;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;
import kd.tmc.fpm.spread.widget.style.HorizontalAlignEnum;

/**
 * @description: 日期单元格转换策略
 */

public class DateCellConvterStrategy extends AbsCellConvterStrategy {

    private static final String FM_LONGDATE = "yyyy/MM/dd HH:mm:ss";
    private static final String FM_SHROTDATE = "yyyy/MM/dd";

    public DateCellConvterStrategy(ReportCalcVal calcVal, CellDimTypeEnum cellDimType) {
        super(calcVal, cellDimType);
    }

    @Override
    protected void setFeatureVal(Cell cell, ReportCalcVal calcVal){
        cell.setCellType(CellTypeEnum.DATE);
        cell.setWidgetValue(null);
    }

    @Override
    protected Object dealValue(Object value) {
        String pattern = FM_SHROTDATE;
        // Null or blank input becomes an empty string. Otherwise the text must be a whole number
        // of milliseconds since the epoch, and anything else throws NumberFormatException.
        if (value == null || value.toString().trim().isEmpty()) value = "";
        else {
            Date date = new Date(Long.parseLong(value.toString()));
            // Only the date part is kept, because the pattern is the short one.
            value =  DateUtils.formatString(date, pattern);
        }
        return value;
    }

    /**
     * 设置单元格样式
     */
    protected void setCellStyle(Cell cell, CellStyleInfo cellStyle, CellDimTypeEnum cellDimType) {
        super.setCellStyle(cell, cellStyle, cellDimType);
        cellStyle.setHa(HorizontalAlignEnum.Center);
        // Matches the pattern used in dealValue, so the display shows no time part.
        cellStyle.setFm(FM_SHROTDATE);
    }

}
