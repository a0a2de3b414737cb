/*
 * Extends the spreadsheet `Cell` with a cacheable form whose cached properties live in one
 * string-keyed map, named by the `PROP_` constants. Enum properties are stored as their ordinals
 * and the summary flag as 1 or 0, so the map holds only plain values. The static `getCellValue`
 * and `setCellValue` read and write any `Cell` by property name, and the two list methods choose
 * which properties are cached for each report kind. Row, column, span, display, new-value and
 * style accessors delegate to `Cell` and are not in the map. Level, lock, formula, display type
 * and `setRowAndCol` throw `UnsupportedOperationException`.
 */
package kd.tmc.fpm.business.cache.data;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

public class CacheCell extends Cell {
    public static final String PROP_DATA_ID = "dataId";
    public static final String PROP_VALUE = "value";
    public static final String PROP_CELL_TYPE = "cellType";
    public static final String PROP_WIDGET_VALUE = "widgetValue";
    public static final String PROP_SUMMARY = "summary";
    public static final String PROP_CELLDIMTYPE = "cellDimType";
    public static final String PROP_CELLSTYLEMARK = "cellStyleMark";
    public static final String PROP_SOURCEIDLIST = "sourceIdList";

    /**
     * The fixed-report list leaves out `widgetValue`; the detail-report list below includes it.
     * Both keep the same order for the other properties.
     */
    public static List<String> getFixReportCachePropList(){
        return Arrays.asList(PROP_DATA_ID, PROP_SOURCEIDLIST, PROP_CELL_TYPE, PROP_VALUE, PROP_SUMMARY, PROP_CELLDIMTYPE, PROP_CELLSTYLEMARK);
    }

    public static List<String> getDetailReportCachePropList(){
        return Arrays.asList(PROP_DATA_ID, PROP_SOURCEIDLIST, PROP_CELL_TYPE, PROP_VALUE, PROP_SUMMARY, PROP_WIDGET_VALUE, PROP_CELLDIMTYPE, PROP_CELLSTYLEMARK);
    }


    //主要是用于方便获取单元格指定属性值
    public static Object getCellValue(Cell cell, String prop){
        // Any name outside the `PROP_` constants throws `IllegalArgumentException`.
        switch (prop){
            case PROP_DATA_ID:return cell.getDataId();
            case PROP_VALUE:return cell.getValue();
            case PROP_CELL_TYPE:return cell.getCellType();
            case PROP_WIDGET_VALUE:return cell.getWidgetValue();
            case PROP_SUMMARY:return cell.isSummary();
            case PROP_CELLDIMTYPE:return cell.getCellDimType();
            case PROP_CELLSTYLEMARK:return cell.getCellStyleMark();
            case PROP_SOURCEIDLIST:return cell.getSourceIdList();
            //不缓存这个属性
            default:throw new IllegalArgumentException("Property "+ prop +" not found");
        }
    }

    //主要是用于从缓存中反序列化得到属性后,填充入cache cell对象
    public static void setCellValue(CacheCell cell, String prop, Object value){
        switch (prop){
            // A null data id is skipped, so the cell keeps its previous id.
            case PROP_DATA_ID:if(value!=null){cell.setDataId(value);}break;
            case PROP_VALUE:cell.setValue(value);break;
            // These casts expect the enum objects themselves; the setters then convert them to
            // ordinals.
            case PROP_CELL_TYPE:cell.setCellType((CellTypeEnum)value);break;
            case PROP_WIDGET_VALUE:cell.setWidgetValue(value);break;
            case PROP_SUMMARY:cell.setSummary((Boolean)value);break;
            case PROP_CELLDIMTYPE:cell.setCellDimType((CellDimTypeEnum)value);break;
            // A null value throws `NullPointerException` here.
            case PROP_CELLSTYLEMARK:cell.setCellStyleMark(value.toString());break;
            case PROP_SOURCEIDLIST:cell.setSourceIdList((List<Long>) value);break;
            default:throw new IllegalArgumentException("Property "+ prop +" not found");
        }
    }




    //序列化存储的成员
    private Map<String,Object> valueMap =new HashMap<>(8);

    public Object getPropValue(String prop){
        return valueMap.get(prop);
    }
    public void setPropValue(String prop, Object value){
        valueMap.put(prop, value);
    }


    //不支持序列化存储的不允许调用,主要需要同步于CacheCell的所有属性

    @Override
    public void setRowAndCol(int row, int col)  {
        // Setting both coordinates at once is refused, but `setRow` and `setCol` still work
        // separately.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getRow() {
        return super.getRow();
    }

    @Override
    public void setRow(int row) {
        super.setRow(row);
    }

    @Override
    public int getCol() {
        return super.getCol();
    }

    @Override
    public void setCol(int col)  {
        super.setCol(col);
    }

    @Override
    public int getRowSpan() {
        return super.getRowSpan();
    }

    @Override
    public void setRowSpan(int rowSpan) {
        super.setRowSpan(rowSpan);
    }

    @Override
    public int getColSpan() {
        return super.getColSpan();
    }

    @Override
    public void setColSpan(int colSpan) {
        super.setColSpan(colSpan);
    }

    @Override
    public Object getDisplayValue() {
        Object displayValue = super.getDisplayValue();
        // When the inherited display value is empty, the cached value is shown instead.
        if(EmptyUtil.isEmpty(displayValue)){
            displayValue = this.getValue();
        }
        return displayValue;
    }

    @Override
    public void setDisplayValue(Object displayValue) {
        super.setDisplayValue(displayValue);
    }

    @Override
    public Object getNewValue() {
        return super.getNewValue();
    }

    @Override
    public void setNewValue(Object newValue) {
        super.setNewValue(newValue);
    }

    @Override
    public CellTypeEnum getCellType() {
        Object cellType = getPropValue(PROP_CELL_TYPE);
        if(cellType==null){
            return null;
        }
        for(CellTypeEnum value:CellTypeEnum.values()){
            //判断整数等值
            if(Objects.equals(cellType,value.ordinal())){
                return value;
            }
        }
        return null;
    }

    @Override
    public void setCellType(CellTypeEnum cellType) {
        // A null argument throws `NullPointerException`.
        setPropValue(PROP_CELL_TYPE, cellType.ordinal());
    }

    @Override
    public CellStyleInfo getStyleInfo() {
        return super.getStyleInfo();
    }

    @Override
    public void setStyleInfo(CellStyleInfo styleInfo) {
        super.setStyleInfo(styleInfo);
    }

    @Override
    public int getLevel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLevel(int level) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getWidgetValue() {
        return getPropValue(PROP_WIDGET_VALUE);
    }

    @Override
    public void setWidgetValue(Object widgetValue) {
        setPropValue(PROP_WIDGET_VALUE, widgetValue);
    }

    @Override
    public Boolean isLock() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getFormula() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setFormula(String formula) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLock(Boolean lock) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DisplayTypeEnum getDisplayType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDisplayType(DisplayTypeEnum displayType) {
        throw new UnsupportedOperationException();
    }
    @Override
    public Object getValue() {
        Object propValue = getPropValue(PROP_VALUE);
        //排除java序列化中date变为long的影响
        if(propValue instanceof Long && getPropValue(PROP_CELL_TYPE).equals(CellTypeEnum.DATE.ordinal())){
            propValue = new Date((Long)propValue);
        }
        return propValue;
    }

    @Override
    public void setValue(Object value) {
        // A null amount is stored as zero. This works only if the cell type was set first, so set
        // the cell type before the value.
        if(value==null&&getCellType()==CellTypeEnum.AMOUNT){
            value = BigDecimal.ZERO;
        }
        setPropValue(PROP_VALUE, value);
    }

    @Override
    public boolean isSummary() {
        Object summary = getPropValue(PROP_SUMMARY);
        // True only for a stored `Integer` 1; an unset flag reads as false.
        return Objects.equals(1,summary);
    }

    @Override
    public void setSummary(boolean summary) {
        setPropValue(PROP_SUMMARY, summary?1:0);
    }

    @Override
    public CellDimTypeEnum getCellDimType() {
        Object cellDimType = getPropValue(PROP_CELLDIMTYPE);
        if(cellDimType == null){
            return null;
        }
        for(CellDimTypeEnum value:CellDimTypeEnum.values()) {
            // Decodes the stored ordinal the same way as `getCellType`.
            if (Objects.equals(value.ordinal(), cellDimType)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public void setCellDimType(CellDimTypeEnum cellDimType) {
        setPropValue(PROP_CELLDIMTYPE, cellDimType.ordinal());
    }

    @Override
    public Object getDataId() {
        return getPropValue(PROP_DATA_ID);
    }

    @Override
    public void setDataId(Object dataId) {
        setPropValue(PROP_DATA_ID, dataId);
    }

    @Override
    public String getCellStyleMark() {
        // Throws `NullPointerException` when no style mark has been stored.
        return getPropValue(PROP_CELLSTYLEMARK).toString();
    }

    @Override
    public void setCellStyleMark(String cellStyleMark) {
        setPropValue(PROP_CELLSTYLEMARK, cellStyleMark);
    }

    @Override
    public List<Long> getSourceIdList() {
        // Unchecked cast of whatever was stored under this key.
        return (List<Long>) getPropValue(PROP_SOURCEIDLIST);
    }

    @Override
    public void setSourceIdList(List<Long> sourceIdList) {
        setPropValue(PROP_SOURCEIDLIST, sourceIdList);
    }
}
