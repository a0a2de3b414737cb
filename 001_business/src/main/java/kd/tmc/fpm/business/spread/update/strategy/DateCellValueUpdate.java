/*
 * A cell-update strategy for date cells. check rejects any non-empty value that toDate cannot turn
 * into a Date, and builds a message from the cell position and the type name. dealValue writes the
 * converted Date as both value and new value, with a yyyy/MM/dd display text. custom centres the
 * cell and sets the same format. toDate is shared by check and dealValue, so a value that passes
 * check is converted the same way when it is stored.
 */
package kd.tmc.fpm.business.spread.update.strategy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.update.AbsCellValueUpdate;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;
import kd.tmc.fpm.spread.widget.style.HorizontalAlignEnum;

/**
 * 日期类型单元格修改：录入值可为日期、毫秒数或 yyyy/MM/dd、yyyy-MM-dd 形式的文本，统一存为日期
 */
public class DateCellValueUpdate extends AbsCellValueUpdate {

    private static final String FM_SHROTDATE = "yyyy/MM/dd";

    /**
     * The patterns are tried in this order, and the first one that parses wins.
     */
    private static final String[] PARSE_PATTERNS = {"yyyy/MM/dd", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss"};

    public DateCellValueUpdate(CellValueEvent event, Cell originCell) {
        super(event, originCell);
    }

    /**
     * 空值通过；无法识别为日期的值需要清空
     */
    @Override
    protected Tuple<Boolean, String> check(CellValueEvent event, CellTypeEnum cellTypeEnum) {
        Object newValue = event.getNewValue();
        if (EmptyUtil.isEmpty(newValue)) {
            return CHECK_NOTCLEAR_MSG;
        }
        // The message names the cell position, which xy2Pos builds from column and row, and the
        // type name. If no type is given, it falls back to the DATE type's name.
        if (toDate(newValue) == null) {
            String msg = String.format(ResManager.loadKDString("单元格%1$s为%2$s类型单元格，请填写正确的值。",
                    "DateCellValueUpdate_0", "tmc-fpm-business", new Object[0]),
                    ExcelUtils.xy2Pos(event.getCell().getCol(), event.getCell().getRow()),
                    cellTypeEnum == null ? CellTypeEnum.DATE.getName() : cellTypeEnum.getName());
            return Tuple.create(Boolean.TRUE, msg);
        }
        return CHECK_NOTCLEAR_MSG;
    }

    /**
     * 值与新值存日期，显示值按 yyyy/MM/dd 显示；空值清空单元格
     */
    @Override
    protected void dealValue(Cell cell, Object newValue) {
        // An empty value stores null in all three fields. This clears the cell instead of failing
        // in toDate.
        Date date = EmptyUtil.isEmpty(newValue) ? null : toDate(newValue);
        cell.setValue(date);
        cell.setNewValue(date);
        // A new SimpleDateFormat is created for each call because the class is not thread-safe.
        cell.setDisplayValue(date == null ? null : new SimpleDateFormat(FM_SHROTDATE).format(date));
    }

    @Override
    public void custom(CellStyleInfo cellStyleInfo) {
        super.custom(cellStyleInfo);
        cellStyleInfo.setHa(HorizontalAlignEnum.Center);
        cellStyleInfo.setFm(FM_SHROTDATE);
    }

    private Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        // A text of at least nine digits, with an optional leading minus, is read as epoch
        // milliseconds. For example, "123456789" gives 123456789 ms after the epoch. Shorter digit
        // strings fall through to the patterns.
        if (text.matches("^-?[0-9]{9,}$")) {
            return new Date(Long.parseLong(text));
        }
        for (String pattern : PARSE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Non-lenient parsing rejects out-of-range fields such as month 13. A lenient parser
            // would roll them over into the next year.
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // 尝试下一种格式
            }
        }
        // Returning null tells check to report the value as invalid.
        return null;
    }
}
