/*
 * Chooses the edit handler from the original cell's type: AMOUNT, DATE and TEXT each have their
 * own handler, and every other type falls back to the default one. The create methods are also
 * public, so callers can ask for a particular handler directly.
 */
package kd.tmc.fpm.business.spread.update;

import kd.tmc.fpm.business.spread.update.strategy.AmountCellValueUpdate;
import kd.tmc.fpm.business.spread.update.strategy.DateCellValueUpdate;
import kd.tmc.fpm.business.spread.update.strategy.DefaultCellValueUpdate;
import kd.tmc.fpm.business.spread.update.strategy.TextCellValueUpdate;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

/*
 * 光标修改单元格工厂类
 * */
public class CellValueUpdateFactory {

    public static ICellUpdate createCellValueUpdateInstance(CellValueEvent event, Cell cell) {
        ICellUpdate iCellUpdate = null;
        CellTypeEnum cellType = cell.getCellType();
        // A PercentCellConvterStrategy cell is typed AMOUNT, so it gets the amount handler too.
        if (cellType == CellTypeEnum.AMOUNT) {
            iCellUpdate = createAmountCellValueUpdate(event,cell);
        } else if (cellType == CellTypeEnum.DATE) {
            iCellUpdate = createDateCellValueUpdate(event,cell);
        } else if (cellType == CellTypeEnum.TEXT) {
            iCellUpdate = createTextCellValueUpdate(event,cell);
        } else {
            // F7, drop-down, multi-select and COMMONDEFAULT cells all end up here.
            iCellUpdate = createDefaultCellValueUpdate(event,cell);
        }
        return iCellUpdate;
    }

/*
 * @Description 创建金额类型更改方式
 **/
    public static ICellUpdate createAmountCellValueUpdate(CellValueEvent event, Cell cell) {
        return new AmountCellValueUpdate(event,cell);
    }

/*
 * @Description 创建日期类型更改方式
 **/
    public static ICellUpdate createDateCellValueUpdate(CellValueEvent event, Cell cell) {
        return new DateCellValueUpdate(event,cell);
    }

/*
 * @Description 创建字符串类型更改方式
 **/
    public static ICellUpdate createTextCellValueUpdate(CellValueEvent event, Cell cell) {
        return new TextCellValueUpdate(event,cell);
    }

    /*
     * @Description 创建默认类型更改方式
     **/
    public static ICellUpdate createDefaultCellValueUpdate(CellValueEvent event, Cell cell) {
        return new DefaultCellValueUpdate(event,cell);
    }

}
