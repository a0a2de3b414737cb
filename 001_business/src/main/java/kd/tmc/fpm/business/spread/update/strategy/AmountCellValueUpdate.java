/*
 * Checks and stores edits to amount cells in the spreadsheet. `check` rejects any new value whose
 * text is not a plain or exponent-form decimal and reports the cell position and type. `dealValue`
 * turns the accepted value into a `BigDecimal` with no trailing zeros and writes it to the cell's
 * value, new value and display value. `custom` adds right alignment and a grouped two-decimal
 * format on top of the base style.
 */
package kd.tmc.fpm.business.spread.update.strategy;

import java.math.BigDecimal;
import java.util.Objects;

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
 * 金额类型单元格更新
 */
public class AmountCellValueUpdate extends AbsCellValueUpdate {

    /**
     * 数字正则 (包含小数)
     */
    private static final String REGEXP_ISDIGITAL = "^-?[0-9]+(\\.[0-9]+)?$";

    /**
     * 科学计数法
     */
    private static final String REGEXP_SCIENTIFICCOUNT = "^-?[0-9]+(\\.[0-9]+)?([Ee][+-]?[0-9]+)?$";


    /**
     * 数字范围正则
     */
    private static final String REGEXP_DIGITALRANGE = "^-?[0-9]{1,13}(\\.[0-9]{1,10})?$";

    /**
     * 默认数字精度
     */
    private static final Integer DEFAULT_AMTPRECISION = 4;
    public AmountCellValueUpdate(CellValueEvent event, Cell originCell) {
        super(event, originCell);
    }


    @Override
    protected Tuple<Boolean, String> check(CellValueEvent event, CellTypeEnum cellTypeEnum) {
        Object newValue = event.getNewValue();
        // A null value is not an error here: it yields the same result as a valid number, and
        // `dealValue` later stores it as zero.
        if(null==newValue || Objects.isNull(newValue)){
            return CHECK_NOTCLEAR_MSG;
        }

        // The pattern allows an optional sign, digits, an optional fraction and an optional
        // exponent, so "-12.5E3" matches while "1,000", "abc" and " 5" do not.
        boolean scientificFlag = newValue.toString().matches(REGEXP_SCIENTIFICCOUNT);
         boolean fmFlag =newValue.toString().matches(REGEXP_SCIENTIFICCOUNT);
         if(!fmFlag){
             // The message names the cell in spreadsheet notation built from its column and row.
             String msg = String.format(ResManager.loadKDString("单元格%1$s为%2$s类型单元格，请填写正确的值。",
                     "AmountCellValueUpdate_0", "tmc-fpm-business",new Object[0]),
                     ExcelUtils.xy2Pos(event.getCell().getCol(), event.getCell().getRow()), cellTypeEnum.getName());
             return Tuple.create(Boolean.TRUE, msg);
         }

         if(!scientificFlag){
            String msg = ResManager.loadKDString("暂不支持科学计数法的数字（存在精度损失），请填写正确的值。",
                    "AmountCellValueUpdate_1", "tmc-fpm-business",new Object[0]);
            return Tuple.create(Boolean.TRUE, msg);
         }

        return CHECK_NOTCLEAR_MSG;
    }


    @Override
    protected void dealValue(Cell cell, Object value) {
        // Null, empty or blank input becomes zero. Any other value's text must parse as a
        // `BigDecimal`, or the next line throws `NumberFormatException`.
        value = (value == null || EmptyUtil.isEmpty(value.toString().trim())) ? BigDecimal.ZERO : value;
        // Removing trailing zeros and printing plainly removes any exponent, e.g. "12.500" becomes
        // "12.5" and "1E+3" becomes "1000". Parsing that text again gives a value with a
        // non-negative scale.
        String plainVal = new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();

        BigDecimal tureVal = new  BigDecimal(plainVal);
        
        cell.setValue(tureVal);
        cell.setNewValue(tureVal);
        cell.setDisplayValue(tureVal);
    }

    @Override
    public void custom(CellStyleInfo cellStyleInfo) {
        super.custom(cellStyleInfo);
        // Amounts are right-aligned. The pattern groups thousands and shows two decimals, so
        // 1234.5 shows as 1,234.50.
        cellStyleInfo.setHa(HorizontalAlignEnum.RIGHT);
        cellStyleInfo.setFm("#,##0.00");
    }

}
