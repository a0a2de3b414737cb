/*
 * Turns a report value into an F7 basedata cell. The cell's widget value is the value held by the
 * calc value's value type, and value handling and style stay as the base class defines them.
 */
package kd.tmc.fpm.business.spread.generator.report.cell.strategy;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.generator.report.cell.AbsCellConvterStrategy;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * @description: F7基础资料转换策略
 */

public class BasedataCellConvterStrategy extends AbsCellConvterStrategy {

    public BasedataCellConvterStrategy(ReportCalcVal calcVal, CellDimTypeEnum cellDimType) {
        super(calcVal, cellDimType);
    }

    @Override
    protected void setFeatureVal(Cell cell, ReportCalcVal calcVal){
        cell.setCellType(CellTypeEnum.F7WIDGET);
        cell.setWidgetValue(calcVal.getValueType().getValue());
    }

}
