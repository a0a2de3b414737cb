/*
 * Links a report template to one metric through its id and its MetricMember, with flags for preset
 * value and return value, plus a business attribute field. getByMetricMember builds an instance
 * from a member and copies the member's id and template metric type. The other members are plain
 * accessors that store values unchanged.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;

public class TemplateMetric implements Serializable {

    //主键
    private Long id;

    //指标类型
    @Deprecated
    private TemplateMetricType metricType;

    private Long metricId;

    private MetricMember metricMember;

    //是否预设值指标
    private boolean preSet;

    //是否有返回值
    private boolean returnVal;

    //业务属性字段
    private String bizFiled;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Deprecated
    public TemplateMetricType getMetricType() {
        return metricType;
    }

    @Deprecated
    public void setMetricType(TemplateMetricType metricType) {
        this.metricType = metricType;
    }

    public boolean isPreSet() {
        return preSet;
    }

    public void setPreSet(boolean preSet) {
        this.preSet = preSet;
    }

    public boolean isReturnVal() {
        return returnVal;
    }

    public void setReturnVal(boolean returnVal) {
        this.returnVal = returnVal;
    }

    public String getBizFiled() {
        return bizFiled;
    }

    public void setBizFiled(String bizFiled) {
        this.bizFiled = bizFiled;
    }

    public Long getMetricId() {
        return metricId;
    }

    public void setMetricId(Long metricId) {
        this.metricId = metricId;
    }

    public MetricMember getMetricMember() {
        return metricMember;
    }

    public void setMetricMember(MetricMember metricMember) {
        this.metricMember = metricMember;
    }

    /**
     * Throws NullPointerException on a null member. Only metricMember, metricId and metricType are
     * set; id and bizFiled stay null, and preSet and returnVal stay false.
     */
    public static TemplateMetric getByMetricMember(MetricMember metricMember){
        TemplateMetric templateMetric=new TemplateMetric();
        templateMetric.setMetricMember(metricMember);
        templateMetric.setMetricId(metricMember.getId());
        templateMetric.setMetricType(metricMember.getTemplateMetricType());
        return templateMetric;
    }
}
