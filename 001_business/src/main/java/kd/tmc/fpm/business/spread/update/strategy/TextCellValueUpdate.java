/*
 * Checks and stores edits to text cells. `check` cuts values longer than 250 characters down to
 * 250 in the event and returns a notice. `dealValue` stores numbers as plain decimal strings and
 * stores other values unchanged. `custom` forces the text format on the cell.
 */
package kd.tmc.fpm.business.spread.update.strategy;

import java.math.BigDecimal;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.update.AbsCellValueUpdate;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * 文本类型单元格修改
 */
public class TextCellValueUpdate extends AbsCellValueUpdate {
    public TextCellValueUpdate(CellValueEvent event, Cell originCell) {
        super(event, originCell);
    }

    @Override
    protected Tuple<Boolean, String> check(CellValueEvent event, CellTypeEnum cellTypeEnum) {
        Object newValue = event.getNewValue();
        // Empty input passes with the same result as valid text.
        if (EmptyUtil.isEmpty(newValue)) {
            return CHECK_NOTCLEAR_MSG;
        }
        String s = newValue.toString();
        if(s.length()>250){
            // The event itself is changed, so the cut text is what gets stored later. For example,
            // 300 characters keep only the first 250.
            event.setNewValue(s.substring(0,250));
            // Unlike the amount check, this returns a FALSE flag along with its message.
            return Tuple.create(Boolean.FALSE,
                    ResManager.loadKDString("文本长度请控制在250以内", "TextCellValueUpdate_0",
                    "tmc-fpm-business",new Object[0]));

        }
        return CHECK_NOTCLEAR_MSG;
    }

    @Override
    protected void dealValue(Cell cell, Object value) {
        // A null value leaves the cell as it was.
        if (value == null) {
            return;
        }
        if (value instanceof java.lang.Number) {
            // Numbers are stored as plain-digit strings, so a Double 1.0E10 is stored as
            // "10000000000" rather than in exponent form.
            BigDecimal bd = new BigDecimal(value.toString());
            value = String.format("%s", bd.toPlainString());
        }
        cell.setValue(value);
        cell.setNewValue(value);
        cell.setDisplayValue(value);
    }

    @Override
    public void custom(CellStyleInfo cellStyleInfo) {
        super.custom(cellStyleInfo);
        cellStyleInfo.setFm("@"); // 文本类型单元格样式强制为文本格式
    }
}
