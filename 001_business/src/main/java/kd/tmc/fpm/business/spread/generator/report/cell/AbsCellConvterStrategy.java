/*
 * Turns one ReportCalcVal into a spread Cell using a template method. convter copies position,
 * span, level, lock, formula, flags and source ids, and derives a style mark and style through
 * AuxiliaryCellStyleConvert. It then calls the subclass hooks setFeatureVal, dealValue and
 * setCellStyle before attaching the style. Header cells get their display value indented by level,
 * and must-record cells get a trailing asterisk. The constructor must supply the value and the
 * dimension type, because convter reads both fields.
 */
package kd.tmc.fpm.business.spread.generator.report.cell;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleConvert;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleInfo;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

public abstract class AbsCellConvterStrategy implements ICellDisplayTypeStyleDeal {

    /**
     * The value being converted, fixed by the constructor and read on every convter call; cell and
     * styleInfo are overwritten on each call.
     */
    private ReportCalcVal calcVal;
    private CellDimTypeEnum cellDimType;
    private CellStyleInfo styleInfo;
    private Cell cell;

    /**
     * Each call builds a new Cell and replaces the cell and styleInfo fields, so the returned
     * object is not shared between calls.
     */
    public Cell convter() {
        cell = new Cell();
        if (!EmptyUtil.isEmpty(calcVal.getDataId())) {
            cell.setDataId(calcVal.getDataId());
        }
        cell.setRow(calcVal.getRow());
        cell.setCol(calcVal.getCol());
        cell.setRowSpan(calcVal.getRowSpan());
        cell.setColSpan(calcVal.getColSpan());
        cell.setLevel(calcVal.getLevel());
        // A cell is locked exactly when the value is not enabled.
        cell.setLock(!calcVal.isEnable());
        cell.setFormula(calcVal.getExcelFormula());
        cell.setDisplayType(calcVal.getDisplayType());
        cell.setSummary(calcVal.isSummary());
        cell.setCellDimType(this.cellDimType);
        cell.setInitDirty(calcVal.isDirty());
        cell.setSourceIdList(calcVal.getSourceIdList());
        // 根据source获取css样式
        AuxiliaryCellStyleInfo auxiliaryCellStyleInfo = new AuxiliaryCellStyleConvert().toAuxiliaryCellStyle(calcVal, cellDimType);
        cell.setCellStyleMark(auxiliaryCellStyleInfo.toCellStyleMark());
        // #特征量处理
        this.setFeatureVal(cell, calcVal);
        // #显示值处理
        Object displayVal = dealValue(calcVal.getDisplayVal());
        // 做一个层次显示
        if (cellDimType == CellDimTypeEnum.COLDIMS || cellDimType == CellDimTypeEnum.ROWDIMS ||
                cellDimType == CellDimTypeEnum.EXTDIMS && cell.isLock()) {
            // Because && binds tighter than ||, column and row dimension cells are always
            // indented, while extension cells are indented only when locked. Each level adds seven
            // spaces in front of a "   %s   " pattern: level 2 with "Cash" gives 17 spaces, then
            // "Cash", then 3 spaces.
            StringBuilder stringBuilder = new StringBuilder("   %s   ");
            for (int i = 0; i < cell.getLevel(); i++) {
                stringBuilder.insert(0, "       ");
            }
            displayVal = String.format(stringBuilder.toString(), displayVal);
        }
        cell.setDisplayValue(displayVal);
        // The raw value is kept apart from the formatted display value.
        cell.setValue(calcVal.getValue());

        if (cell.getDisplayType() == DisplayTypeEnum.MUSTRECORD) {
            // Trimming first drops the level padding, so an indented "   Cash   " becomes "Cash
            // *".
            cell.setDisplayValue(String.format("%s *", cell.getDisplayValue().toString().trim()));
        }
        // #setStyleInfo
        styleInfo = auxiliaryCellStyleInfo.generateStyle();
        // This hook runs before the style is attached, so subclass changes to styleInfo end up on
        // the cell.
        this.setCellStyle(cell, styleInfo, cellDimType);
        cell.setStyleInfo(styleInfo);
        return cell;
    }

    protected abstract void setFeatureVal(Cell cell, ReportCalcVal calcVal);

    protected Object dealValue(Object value) {
        return value;
    }

    protected void setCellStyle(Cell cell, CellStyleInfo cellStyle, CellDimTypeEnum cellDimType) {
    }

    // 显示状态处理
    private void setSpecialStyle(CellStyleInfo cellStyle, DisplayTypeEnum displayType) {
        // Maps a display type to a border style: null or NORMAR go to normal, WARNING, ERROR and
        // MUSTRECORD go to their own methods, and any other value leaves the style untouched.
        if (displayType == null || DisplayTypeEnum.NORMAR == displayType) {
            this.normal(cellStyle);
        } else if (displayType != null && DisplayTypeEnum.WARNING == displayType) {
            this.warning(cellStyle);
        } else if (displayType != null && DisplayTypeEnum.ERROR == displayType) {
            this.error(cellStyle);
        } else if (displayType != null && DisplayTypeEnum.MUSTRECORD == displayType) {
            this.mustRecord(cellStyle);
        }
    }

    public AbsCellConvterStrategy(ReportCalcVal calcVal, CellDimTypeEnum cellDimType) {
        this.calcVal = calcVal;
        this.cellDimType = cellDimType;
        styleInfo = new CellStyleInfo();
    }

    /**
     * Private, so subclasses must use the two-argument constructor.
     */
    private AbsCellConvterStrategy() {
    }


}
