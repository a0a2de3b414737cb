/*
 * Applies a cell edit with no validation: the new value is written unchanged to the cell's value,
 * new value and display value.
 */
package kd.tmc.fpm.business.spread.update.strategy;

import java.text.ParseException;

import kd.bos.dataentity.Tuple;
import kd.tmc.fpm.business.spread.update.AbsCellValueUpdate;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

public class DefaultCellValueUpdate extends AbsCellValueUpdate {
    public DefaultCellValueUpdate(CellValueEvent event, Cell originCell) {
        super(event, originCell);
    }

    @Override
    protected Tuple<Boolean, String> check(CellValueEvent event, CellTypeEnum cellTypeEnum) {
        // Every input, including null, gets the same result that the other strategies return for
        // valid input.
        return CHECK_NOTCLEAR_MSG;
    }

    @Override
    protected void dealValue(Cell cell, Object newValue) throws ParseException {
        // No conversion happens, so the stored object keeps whatever type the event carried.
        cell.setValue(newValue);
        cell.setNewValue(newValue);
        cell.setDisplayValue(newValue);
    }
}
