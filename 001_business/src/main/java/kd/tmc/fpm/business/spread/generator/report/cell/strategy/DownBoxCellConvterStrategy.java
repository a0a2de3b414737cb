/*
 * Turns a report value into a drop-down box cell. The cell's widget value comes from the calc
 * value's value type, and value handling and style stay as the base class defines them.
 */
package kd.tmc.fpm.business.spread.generator.report.cell.strategy;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.generator.report.cell.AbsCellConvterStrategy;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * @description: 下拉单元格转换策略
 */

public class DownBoxCellConvterStrategy extends AbsCellConvterStrategy {

    public DownBoxCellConvterStrategy(ReportCalcVal calcVal, CellDimTypeEnum cellDimType) {
        super(calcVal, cellDimType);
    }

    @Override
    protected void setFeatureVal(Cell cell, ReportCalcVal calcVal){
        cell.setCellType(CellTypeEnum.DOWNBOXWIDGET);
        cell.setWidgetValue(calcVal.getValueType().getValue());
    }

}
