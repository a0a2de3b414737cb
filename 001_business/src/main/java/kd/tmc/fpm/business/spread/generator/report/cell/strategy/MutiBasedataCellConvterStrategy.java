/*
 * Turns a report value into a multi-select basedata cell. The cell is typed MUTITYPEWIDGET, and
 * its widget value comes from the calc value's value type.
 */
package kd.tmc.fpm.business.spread.generator.report.cell.strategy;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.generator.report.cell.AbsCellConvterStrategy;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * @description: 多选基础资料转换策略
 */

public class MutiBasedataCellConvterStrategy extends AbsCellConvterStrategy {

    public MutiBasedataCellConvterStrategy(ReportCalcVal calcVal, CellDimTypeEnum cellDimType) {
        super(calcVal, cellDimType);
    }

    @Override
    protected void setFeatureVal(Cell cell, ReportCalcVal calcVal) {
        cell.setCellType(CellTypeEnum.MUTITYPEWIDGET);
        cell.setWidgetValue(calcVal.getValueType().getValue());
    }
}
