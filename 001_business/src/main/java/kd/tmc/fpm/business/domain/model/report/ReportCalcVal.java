/*
 * Describes one report cell: its grid position and span, the dimension and value it carries, its
 * formula and display settings, and flags marking it as a data, summary, remark, metric or
 * reference cell. The span getters derive inclusive start and end indexes from position and span,
 * and isCross tests one axis against them. Equality and hashing depend only on dataId, col and
 * row, and clone returns a shallow copy. getValueType creates its value lazily, so it is never
 * null.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.common.enums.SpecialColorEnum;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

/**
 *  报表、匹配表、填报模板 等取值实体
 */
public class ReportCalcVal implements Serializable, Cloneable {


    /**
     *  数据id
     */
    private Object dataId;

	/**
	 * 维度id
	 */
	private Long dimensionId;
	/**
	 * 维度名称
	 */
	private String dimensionName;
	/**
	 * 显示值名称
	 */
	private String displayVal;
	/**
	 * excel report formula
	 */
	private String excelFormula;
	/**
	 * 公式配置
	 */
	private Formula formula;
	/**
	 * 所在列 0基
	 */
	private int col;
	/**
	 * 值
	 */
	private Object value;
	/**
	 * 所在行 0基
	 */
	private int row;
	/**
	 * 占用列数目
	 */
	private int colSpan;
	/**
	 * 占用行数目
	 */
	private int rowSpan;
	/**
	 * 层级
	 */
	private int level;

	/**
	 * 维度的层级信息
	 */
	private int dimLevel;
	/**
	 * 是否可用
	 */
	private boolean enable;

	/**
	 *  是否是汇总行或列
	 */
	private boolean totalSummary;

	/**
	 * 是否是中间汇总行
	 */
	private boolean summary;

	/**
	 * 是否是小计的合计行或列
	 */
	private boolean totalSummaryOfLittleSummary = false;

	/**
	 * 是否数据单元格
	 */
	private boolean dataCell;

	/**
	 * 是否是单元格备注单元格
	 */
	private boolean remarkCell;

	/** 选中单元格属于合计行，且该合计行为辅助汇总时的相关联类型 */
	private AuxiliaryFieldsUseType useType;

	private boolean rollCell;

	/**
	 * 是否指标单元格
	 */
	private boolean metric;

	/**
	 * 是否引用单元格
	 */
	private boolean referenceCell;


	/**
	 * 背景色，已改用 specialColor 属性
	 */
	@Deprecated
	private String backColor;
	/**
	 * 配置的值类型
	 */
	private ReportValueType valueType;


	/**
	 * 显示类型
	 */
	private DisplayTypeEnum displayType;

	/**
	 * 当前计算值及样式是否为脏数据
	 */
	private boolean isDirty;

	/**
	 * 特殊样式颜色值
	 */
	private SpecialColorEnum specialColor;

	/**
	 * 指标来源
	 */
	private List<Long> sourceIdList;

	/**
	 * 维度单元格的开始行
	 * @return
	 */
	public int getStartRow() {
		return row;
	}

	/**
	 * 维度单元格的结束行
	 * @return
	 */
	public int getEndRow() {
		// Inclusive: row 3 with rowSpan 2 ends at row 4. With the default rowSpan 0 the end is row
		// - 1, so isCross on ROW is false for every row.
		return row + rowSpan - 1;
	}

	/**
	 * 维度单元格的起始列
	 * @return
	 */
	public int getStartCol() {
		return col;
	}

	/**
	 * 维度单元格的结束列
	 * @return
	 */
	public int getEndCol() {
		// Columns follow the same rule: col 5 with colSpan 3 ends at column 7, and colSpan 0 gives
		// col - 1.
		return col + colSpan - 1;
	}

	/**
	 * 判断指定的行或列是否落在本单元格所占的行列范围内
	 * @param col 列索引
	 * @param row 行索引
	 * @param location 行列方向
	 * @return
	 */
	public boolean isCross(int col, int row, DimLocation location) {
		// Only the axis named by location is checked, and the other index argument is ignored. A
		// null location, or any value other than ROW and COL, throws IllegalArgumentException.
		if (location == DimLocation.ROW) {
			return this.getStartRow() <= row && this.getEndRow() >= row;
		} else if (location == DimLocation.COL) {
			return this.getStartCol() <= col && this.getEndCol() >= col;
		} else {
			throw new IllegalArgumentException();
		}
	}

	public Object getDataId() {
		return dataId;
	}

	public void setDataId(Object dataId) {
		this.dataId = dataId;
	}

	public Long getDimensionId() {
		return dimensionId;
	}

	public void setDimensionId(Long dimensionId) {
		this.dimensionId = dimensionId;
	}

	public String getDimensionName() {
		return dimensionName;
	}

	public void setDimensionName(String dimensionName) {
		this.dimensionName = dimensionName;
	}

	public String getDisplayVal() {
		return displayVal;
	}

	public void setDisplayVal(String displayVal) {
		this.displayVal = displayVal;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getColSpan() {
		return colSpan;
	}

	public void setColSpan(int colSpan) {
		this.colSpan = colSpan;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean isSummary() {
		return summary;
	}

	public void setSummary(boolean summary) {
		this.summary = summary;
	}

	public boolean isDataCell() {
		return dataCell;
	}

	public void setDataCell(boolean dataCell) {
		this.dataCell = dataCell;
	}

	public boolean isRemarkCell() {
		return remarkCell;
	}

	public void setRemarkCell(boolean remarkCell) {
		this.remarkCell = remarkCell;
	}

	public ReportValueType getValueType() {
		// Creates and stores a default ReportValueType on first access, so this getter never
		// returns null and can change the object's state.
		if (Objects.isNull(valueType)) {
			valueType = new ReportValueType();
		}
		return valueType;
	}

	public void setValueType(ReportValueType valueType) {
		this.valueType = valueType;
	}


	public Formula getFormula() {
		return formula;
	}

	public void setFormula(Formula formula) {
		this.formula = formula;
	}

	public DisplayTypeEnum getDisplayType() {
		return displayType;
	}

	public void setDisplayType(DisplayTypeEnum displayType) {
		this.displayType = displayType;
	}

	public boolean isReferenceCell() {
		return referenceCell;
	}

	public void setReferenceCell(boolean referenceCell) {
		this.referenceCell = referenceCell;
	}


	public boolean isRollCell() {
		return rollCell;
	}

	public void setRollCell(boolean rollCell) {
		this.rollCell = rollCell;
	}

	@Override
	public ReportCalcVal clone() {
		ReportCalcVal o = null;
		try {
			// Object.clone makes a shallow copy, so formula, value, valueType, sourceIdList and
			// the other references are shared with the original. The class implements Cloneable,
			// so the catch is not reached and the result is not null.
			o = (ReportCalcVal) super.clone();
		} catch (CloneNotSupportedException e) {
		}
		return o;
	}

	@Override
	public boolean equals(Object o) {
		// A cell's identity is its dataId plus its position. Cells that differ in value, formula
		// or flags still compare equal, and changing col or row while the object is in a
		// hash-based collection changes its hash.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ReportCalcVal that = (ReportCalcVal) o;
		return col == that.col &&
				row == that.row &&
				Objects.equals(dataId, that.dataId);
	}

	@Override
	public int hashCode() {
		// Built from the same three fields as equals, which keeps the two methods consistent.
		return Objects.hash(dataId, col, row);
	}

	public String getExcelFormula() {
		return excelFormula;
	}

	public void setExcelFormula(String excelFormula) {
		this.excelFormula = excelFormula;
	}

	public boolean isMetric() {
		return metric;
	}

	public void setMetric(boolean metric) {
		this.metric = metric;
	}

	@Deprecated
	public String getBackColor() {
		return backColor;
	}
	@Deprecated
	public void setBackColor(String backColor) {
		this.backColor = backColor;
	}

	public boolean isTotalSummary() {
		return totalSummary;
	}

	public void setTotalSummary(boolean totalSummary) {
		this.totalSummary = totalSummary;
	}

	public AuxiliaryFieldsUseType getUseType() {
		return useType;
	}

	public void setUseType(AuxiliaryFieldsUseType useType) {
		this.useType = useType;
	}

	public boolean isTotalSummaryOfLittleSummary() {
		return totalSummaryOfLittleSummary;
	}

	public void setTotalSummaryOfLittleSummary(boolean totalSummaryOfLittleSummary) {
		this.totalSummaryOfLittleSummary = totalSummaryOfLittleSummary;
	}

	public boolean isDirty() {
		return isDirty;
	}

	public void setDirty(boolean dirty) {
		isDirty = dirty;
	}

	public SpecialColorEnum getSpecialColor() {
		return specialColor;
	}

	public void setSpecialColor(SpecialColorEnum specialColor) {
		this.specialColor = specialColor;
	}

	public int getDimLevel() {
		return dimLevel;
	}

	public void setDimLevel(int dimLevel) {
		this.dimLevel = dimLevel;
	}

	public List<Long> getSourceIdList() {
		return sourceIdList;
	}

	public void setSourceIdList(List<Long> sourceIdList) {
		this.sourceIdList = sourceIdList;
	}

	@Override
	public String toString() {
		// Prints only some fields: dimLevel, totalSummary, totalSummaryOfLittleSummary, rollCell,
		// metric, referenceCell, backColor, isDirty, specialColor and sourceIdList are left out.
		// valueType is read from the field, so it can print null where getValueType would create a
		// default.
		return "ReportCalcVal{" +
				"dataId=" + dataId +
				", dimensionId=" + dimensionId +
				", dimensionName='" + dimensionName + '\'' +
				", displayVal='" + displayVal + '\'' +
				", excelFormula='" + excelFormula + '\'' +
				", formula=" + formula +
				", col=" + col +
				", value=" + value +
				", row=" + row +
				", colSpan=" + colSpan +
				", rowSpan=" + rowSpan +
				", level=" + level +
				", enable=" + enable +
				", summary=" + summary +
				", dataCell=" + dataCell +
				", remarkCell=" + remarkCell +
				", valueType=" + valueType +
				", displayType=" + displayType +
				", useType=" + useType +
				'}';
	}
}
