/*
 * Carries the conditions for querying application, allocation and budget report data: the fund
 * plan system, dimensions with their member and member-id lists, effect and main-table flags, a
 * period or period list, the template id, the org id, a metric scope, amount units and several
 * switches. It is only a holder, with no validation or derived values. Every setter stores the
 * given reference, and every object field stays null until set. needSearch starts true, while
 * dynamicCalculate and queryAllDimData start false.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

/**
 * 应用单/额度分配/预算单查询模型（条件）
 *
 */
public class ShrekReportDataQueryDTO implements Serializable {

    // 资金计划体系
    private FundPlanSystem system;
    // 维度ID集合
    private List<Dimension> dimIdList;
    // 维度成员集合集合
    private List<List<DimMember>> dimValList;
    // 维度成员ID集合集合
    private List<List<Object>> dimValIdList;
    // 是否已生效
    private Boolean effectFlag;
    // 是否为主表
    private Boolean mainTable;
    // 期间ID
    private Long reportPeriodId;
    // 期间列表
    private List<Long> reportPeriodList;
    // 单据模板
    private Long reportTypeId;
    // 所属组织ID
    private Long orgId;
    // 指标过滤
    private List<Long> metricMemberScope;
    /**
     * Set of dimension ids, kept apart from the boolean queryAllDimData switch. Both can be set
     * independently.
     */
    private Set<Long> queryAllDimensionIds;
    // 报表是否是动态计算
    private boolean dynamicCalculate;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Reads amountUnitList, which is declared further down the class with the other late fields.
     */
    public List<String> getAmountUnitList() {
        return amountUnitList;
    }

    public void setAmountUnitList(List<String> amountUnitList) {
        this.amountUnitList = amountUnitList;
    }

    /**
     * String list kept alongside the boxed effectFlag field. The two are independent and neither
     * is derived from the other.
     */
    public List<String> getEffectFlags() {
        return effectFlags;
    }

    public void setEffectFlags(List<String> effectFlags) {
        this.effectFlags = effectFlags;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    // 为false时不查询数据
    private boolean needSearch = true;

    /**
     * Declared after the accessors but part of the query state. Null until setEffectFlags is
     * called.
     */
    private List<String> effectFlags;

    private List<String> amountUnitList;

    /**
     * Primitive boolean, so it reads false until set.
     */
    private boolean queryAllDimData;

    public boolean isNeedSearch() {
        return needSearch;
    }

    public void setNeedSearch(boolean needSearch) {
        this.needSearch = needSearch;
    }

    public List<Long> getReportPeriodList() {
        return reportPeriodList;
    }

    public void setReportPeriodList(List<Long> reportPeriodList) {
        this.reportPeriodList = reportPeriodList;
    }

    public List<Long> getMetricMemberScope() {
        return metricMemberScope;
    }

    public void setMetricMemberScope(List<Long> metricMemberScope) {
        this.metricMemberScope = metricMemberScope;
    }

    public List<Dimension> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<Dimension> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public List<List<DimMember>> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<List<DimMember>> dimValList) {
        this.dimValList = dimValList;
    }

    /**
     * Boxed Boolean, so null is a third state besides true and false. Unboxing the result without
     * a null check throws NullPointerException.
     */
    public Boolean getEffectFlag() {
        return effectFlag;
    }

    public void setEffectFlag(Boolean effectFlag) {
        this.effectFlag = effectFlag;
    }

    /**
     * Boxed like effectFlag, so it may return null when mainTable was never set.
     */
    public Boolean getMainTable() {
        return mainTable;
    }

    public void setMainTable(Boolean mainTable) {
        this.mainTable = mainTable;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public List<List<Object>> getDimValIdList() {
        return dimValIdList;
    }

    public void setDimValIdList(List<List<Object>> dimValIdList) {
        this.dimValIdList = dimValIdList;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Set<Long> getQueryAllDimensionIds() {
        return queryAllDimensionIds;
    }

    public void setQueryAllDimensionIds(Set<Long> queryAllDimensionIds) {
        this.queryAllDimensionIds = queryAllDimensionIds;
    }

    public boolean isDynamicCalculate() {
        return dynamicCalculate;
    }

    public void setDynamicCalculate(boolean dynamicCalculate) {
        this.dynamicCalculate = dynamicCalculate;
    }

    public boolean isQueryAllDimData() {
        return queryAllDimData;
    }

    public void setQueryAllDimData(boolean queryAllDimData) {
        this.queryAllDimData = queryAllDimData;
    }
}
