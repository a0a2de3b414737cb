/*
 * Describes how one dimension is placed and shown in a report template: its id and name, row,
 * column or page location, member scope, default member and filter, level, order, and flags for
 * sums, visibility, expansion, detail and total rows. Apart from isViDim and toString, the members
 * are plain accessors that store and return values unchanged. isViDim derives a yes or no answer
 * from dimType alone. Lists and wrapper ids are null until set, and the primitive int and boolean
 * fields default to 0 and false.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;

public class TemplateDim implements Serializable {

    //主键id
    private Long id;

    //维度id
    private Long dimensionId;

    //维度名称
    private String dimensionName;

    //是否包含总计
    private boolean includeSum;

    //是否可见
    private boolean visible;

    //是否维度展开
    private boolean expand;

    //是否明细维度
    private boolean isDetailDim;

    //模板成员设置范围类型
    private TemplateDimMemScopeType scopeType;

    //模板范围
    private List<Long> memberScope;

    //默认展示成员
    private Long defaultDisplayMember;

    //所属位置
    private DimLocation location;

    //维度类型
    private DimensionType dimType;

    //明细维度类型
    private DetailDimType detailDimType;

    //明细数据类型
    private DetailDataType detailDataType;

    //层级
    private int level;

    //序号
    private int sequence;

    //包含下级汇总
    private boolean includeSubSum;

    //过滤维度
    private boolean filterDim;

    //是否合计行
    private boolean isTotalRow;

    //默认排序
    private boolean isDefaultSortItem;

    /**
     * Null until setDefaultFilter is called; the getter returns the stored list itself, not a
     * copy.
     */
    private List<Long> defaultFilter;

    /**
     * Free text with no checks; it is also left out of toString.
     */
    private String baseDataType;

    /**
     * The field is named isDefaultSortItem, but the accessors are isDefaultSortItem and
     * setDefaultSortItem, so bean-style tools see the property as defaultSortItem.
     */
    public boolean isDefaultSortItem() {
        return isDefaultSortItem;
    }

    public void setDefaultSortItem(boolean defaultSortItem) {
        isDefaultSortItem = defaultSortItem;
    }

    public Long getDefaultDisplayMember() {
        return defaultDisplayMember;
    }

    public void setDefaultDisplayMember(Long defaultDisplayMember) {
        this.defaultDisplayMember = defaultDisplayMember;
    }

    public String getBaseDataType() {
        return baseDataType;
    }

    public void setBaseDataType(String baseDataType) {
        this.baseDataType = baseDataType;
    }

    /**
     * Same naming pattern as isDefaultSortItem: the field isTotalRow maps to the bean property
     * totalRow through isTotalRow and setTotalRow.
     */
    public boolean isTotalRow() {
        return isTotalRow;
    }

    public void setTotalRow(boolean totalRow) {
        isTotalRow = totalRow;
    }

    public DetailDataType getDetailDataType() {
        return detailDataType;
    }

    public void setDetailDataType(DetailDataType detailDataType) {
        this.detailDataType = detailDataType;
    }

    public List<Long> getDefaultFilter() {
        return defaultFilter;
    }

    public void setDefaultFilter(List<Long> defaultFilter) {
        this.defaultFilter = defaultFilter;
    }

    /**
     * True only when dimType is exactly ACCOUNTTYPE, AMTTYPE or ADJUSTDATATYPE. Identity
     * comparison is used, so a null dimType returns false instead of throwing. For example, a
     * dimension with dimType AMTTYPE gives true, and any other DimensionType gives false.
     */
    public boolean isViDim() {
        return DimensionType.ACCOUNTTYPE == dimType ||
                DimensionType.AMTTYPE == dimType ||
                DimensionType.ADJUSTDATATYPE == dimType;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public boolean isIncludeSum() {
        return includeSum;
    }

    public void setIncludeSum(boolean includeSum) {
        this.includeSum = includeSum;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Returns the stored list or null, with no empty-list substitute, unlike the getters in
     * TemplateReportType.
     */
    public List<Long> getMemberScope() {
        return memberScope;
    }

    public void setMemberScope(List<Long> memberScope) {
        this.memberScope = memberScope;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    /**
     * Primitive int, so an unset level reads 0 rather than null.
     */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * The field isDetailDim is exposed as the bean property detailDim through isDetailDim and
     * setDetailDim.
     */
    public boolean isDetailDim() {
        return isDetailDim;
    }

    public void setDetailDim(boolean detailDim) {
        isDetailDim = detailDim;
    }

    public DimLocation getLocation() {
        return location;
    }

    public void setLocation(DimLocation location) {
        this.location = location;
    }

    public DimensionType getDimType() {
        return dimType;
    }

    public void setDimType(DimensionType dimType) { this.dimType = dimType; }

    public DetailDimType getDetailDimType() {
        return detailDimType;
    }

    public void setDetailDimType(DetailDimType detailDimType) {
        this.detailDimType = detailDimType;
    }

    public boolean isIncludeSubSum() {
        return includeSubSum;
    }

    public void setIncludeSubSum(boolean includeSubSum) {
        this.includeSubSum = includeSubSum;
    }

    public TemplateDimMemScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(TemplateDimMemScopeType scopeType) {
        this.scopeType = scopeType;
    }

    public boolean isFilterDim() {
        return filterDim;
    }

    public void setFilterDim(boolean filterDim) {
        this.filterDim = filterDim;
    }

    /**
     * Lists only some fields: scopeType, defaultDisplayMember, detailDataType, filterDim,
     * isTotalRow, isDefaultSortItem, defaultFilter and baseDataType are not in the output. Null
     * values print as the text null.
     */
    @Override
    public String toString() {
        return "TemplateDim{" +
                "id=" + id +
                ", dimensionId=" + dimensionId +
                ", dimensionName='" + dimensionName + '\'' +
                ", includeSum=" + includeSum +
                ", visible=" + visible +
                ", expand=" + expand +
                ", isDetailDim=" + isDetailDim +
                ", memberScope=" + memberScope +
                ", location=" + location +
                ", dimType=" + dimType +
                ", detailDimType=" + detailDimType +
                ", level=" + level +
                ", sequence=" + sequence +
                ", includeSubSum=" + includeSubSum +
                '}';
    }
}
