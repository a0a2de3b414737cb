/*
 * Turns a report value into a COMMONDEFAULT cell with no widget value. Value conversion and
 * styling are left as the base class defines them.
 */
package kd.tmc.fpm.business.spread.generator.report.cell.strategy;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.generator.report.cell.AbsCellConvterStrategy;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * @description: 默认单元格
 */

public class CommonDefaultCellConvterStrategy extends AbsCellConvterStrategy {

    public CommonDefaultCellConvterStrategy(ReportCalcVal calcVal, CellDimTypeEnum cellDimType) {
        super(calcVal, cellDimType);
    }
    @Override
    protected void setFeatureVal(Cell cell, ReportCalcVal calcVal){
        cell.setCellType(CellTypeEnum.COMMONDEFAULT);
        cell.setWidgetValue(null);
    }

}
