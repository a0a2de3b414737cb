/*
 * Records a template's type and a flat list of per-dimension layout entries, each a LayoutInfo
 * holding the dimension's id, name, location, level, visibility, expansion, sum flag, expanded
 * members, scope type and filter flag. getRowLayout, getColLayout and getPageLayout each split
 * that one list by location on every call, so the list is the single source for all three views.
 * The no-argument constructor starts with an empty list, while the two-argument constructor keeps
 * whatever list it is given.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.common.annotation.DispersionAnalysisAnnotation;

public class TemplateLayout implements Serializable {

    private TemplateType templateType;

    private List<LayoutInfo> dimLayoutInfoList;

    /**
     * Starts with an empty mutable list so the three location getters work, and return empty
     * lists, before any layout is set.
     */
    public TemplateLayout() {
        this.dimLayoutInfoList = new ArrayList<>();
    }

    /**
     * Keeps the given list without copying it. A null list makes getRowLayout, getColLayout and
     * getPageLayout throw NullPointerException when they stream it.
     */
    public TemplateLayout(TemplateType templateType, List<LayoutInfo> dimLayoutInfoList) {
        this.templateType = templateType;
        this.dimLayoutInfoList = dimLayoutInfoList;
    }

    /**
     * Builds a new list on each call, keeping the original order, with only the entries whose
     * location is ROW. Entries with a null location are left out of all three getters. For
     * example, locations ROW, COL, ROW give two entries here.
     */
    public List<LayoutInfo> getRowLayout() {
        return dimLayoutInfoList.stream()
                .filter(e -> DimLocation.ROW == e.getDimLocation())
                .collect(Collectors.toList());
    }

    /**
     * Same filtering as getRowLayout, but only entries whose location is COL are kept.
     */
    public List<LayoutInfo> getColLayout() {
        return dimLayoutInfoList.stream()
                .filter(e -> DimLocation.COL == e.getDimLocation())
                .collect(Collectors.toList());
    }

    /**
     * Same filtering as getRowLayout, but only entries whose location is PAGE are kept.
     */
    public List<LayoutInfo> getPageLayout() {
        return dimLayoutInfoList.stream()
                .filter(e -> DimLocation.PAGE == e.getDimLocation())
                .collect(Collectors.toList());
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public List<LayoutInfo> getDimLayoutInfoList() {
        return dimLayoutInfoList;
    }

    public void setDimLayoutInfoList(List<LayoutInfo> dimLayoutInfoList) {
        this.dimLayoutInfoList = dimLayoutInfoList;
    }

    /**
     * One dimension's entry in the layout list. Its dimLocation decides which of the row, column
     * or page views it appears in.
     */
    public static class LayoutInfo implements Serializable {

        //维度id
        @DispersionAnalysisAnnotation
        private Long dimensionId;

        //维度名称
        private String dimensionName;

        //维度位置
        @DispersionAnalysisAnnotation
        private DimLocation dimLocation;

        //层级
        @DispersionAnalysisAnnotation
        private Integer level;

        //是否可见
        private boolean visible;

        //是否展开
        private boolean expand;

        //是否包含总计
        private boolean includeSum;

        //展开的成员
        private List<Long> expandMembers;

        //成员设置范围类型
        @DispersionAnalysisAnnotation
        private TemplateDimMemScopeType scopeType;

        //过滤维度
        private boolean filterDim;

        public boolean isIncludeSum() {
            return includeSum;
        }

        public void setIncludeSum(boolean includeSum) {
            this.includeSum = includeSum;
        }

        public String getDimensionName() {
            return dimensionName;
        }

        public void setDimensionName(String dimensionName) {
            this.dimensionName = dimensionName;
        }

        public Long getDimensionId() {
            return dimensionId;
        }

        public void setDimensionId(Long dimensionId) {
            this.dimensionId = dimensionId;
        }

        public DimLocation getDimLocation() {
            return dimLocation;
        }

        public void setDimLocation(DimLocation dimLocation) {
            this.dimLocation = dimLocation;
        }

        public Integer getLevel() {
            return level;
        }

        public void setLevel(Integer level) {
            this.level = level;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isExpand() {
            return expand;
        }

        public void setExpand(boolean expand) {
            this.expand = expand;
        }

        public List<Long> getExpandMembers() {
            return expandMembers;
        }

        public void setExpandMembers(List<Long> expandMembers) {
            this.expandMembers = expandMembers;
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
    }
}
