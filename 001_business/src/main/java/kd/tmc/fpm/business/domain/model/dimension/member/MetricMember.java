/*
 * Metric member adding a preset flag, a value type with its string value, a template metric type
 * and a data type as plain fields with no checks between them.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import kd.tmc.fpm.business.domain.enums.MetricValType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricDataType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;

/**
 * 指标维度
 */
public class MetricMember extends DimMember {
    /**
     * 是否预置
     */
    private boolean preSet;
    /**
     * 类型:用于追加指标参照
     */
    private MetricValType valType;
    /**
     * 字符串值:用于追加指标参照
     */
    private String valStr;
    /**
     * 指标类型:用于填报明细取值
     */
    private TemplateMetricType templateMetricType;
    /**
     * 指标数据类型
     */
    private TemplateMetricDataType dataType;

    public TemplateMetricDataType getDataType() {
        return dataType;
    }

    public void setDataType(TemplateMetricDataType dataType) {
        this.dataType = dataType;
    }

    public boolean isPreSet() {
        return preSet;
    }

    public void setPreSet(boolean preSet) {
        this.preSet = preSet;
    }

    public MetricValType getValType() {
        return valType;
    }

    public void setValType(MetricValType valType) {
        this.valType = valType;
    }

    public String getValStr() {
        return valStr;
    }

    public void setValStr(String valStr) {
        this.valStr = valStr;
    }

    public TemplateMetricType getTemplateMetricType() {
        return templateMetricType;
    }

    public void setTemplateMetricType(TemplateMetricType templateMetricType) {
        this.templateMetricType = templateMetricType;
    }

    /**
     * Lets the inherited copy() return a MetricMember. Because copy() fills only the base fields,
     * preSet is false on the copy and the value type, string value, template type and data type
     * are null.
     */
    @Override
    protected DimMember create() {
        return new MetricMember();
    }
}
