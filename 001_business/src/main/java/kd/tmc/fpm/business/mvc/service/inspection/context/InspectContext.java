/*
 * Holds the settings and working state of one compliance inspection run. Configuration, type,
 * scope, result handling, plan system, control time and date range, caller type and the
 * trace-check flag are set from outside through setters. The match-rule map, the report-org scope
 * set and a BusinessBillExecuteRecordInfo are created in an instance initializer, so they are
 * never null after construction. Match rules are added and looked up by id. Org ids are gathered
 * one at a time or in bulk, and empty values are skipped.
 */
package kd.tmc.fpm.business.mvc.service.inspection.context;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.InspectionExecType;
import kd.tmc.fpm.business.domain.enums.InspectionHandleType;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.enums.InspectionType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.inspection.InspectDateRange;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;

/**
 * 控制数据合规检查
 */
public class InspectContext {

    /**
     * 检查配置
     */
    private InspectionConfig inspectionConfig;

    /**
     * 检查类型
     */
    private InspectionType inspectionType;

    /**
     * 检查范围
     */
    private InspectionScope inspectionScope;

    /**
     * 检查结果处理方式
     */
    private InspectionHandleType handleType;

    /**
     * 资金计划体系
     */
    private FundPlanSystem system;

    /**
     *  控制规则
     */
    private Map<Long, BillMatchRule> billMatchRuleMap;

    /**
     * 控制期间
     */
    private ControlTime controlTime;

    /**
     * 控制时间范围
     */
    private InspectDateRange inspectDateRange;

    /**
     * 是否控制跟踪检查
     */
    private boolean controlTraceInspect;

    /**
     * 所有检查报表组织范围
     */
    private Set<Long> inspectReportOrgScope;

    /**
     * 调用来源
     */
    private InspectionExecType execType;

    /**
     * 业务单据执行记录相关的数据信息
     */
    private BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo;

    /**
     * 组织
     */
    private List<OrgMember> orgMemberList;

    /**
     * 获取 组织成员集合
     */
    public List<OrgMember> getOrgMemberList() {
        return orgMemberList;
    }

    /**
     * 设置 组织成员集合
     */
    public void setOrgMemberList(List<OrgMember> orgMemberList) {
        // Stores the list reference as given, without copying it.
        this.orgMemberList = orgMemberList;
    }

    /**
     * 获取 检查配置
     * @return InspectionConfig
     */
    public InspectionConfig getInspectionConfig() {
        return inspectionConfig;
    }

    /**
     * 设置 检查配置
     * @param inspectionConfig 检查配置
     */
    public void setInspectionConfig(InspectionConfig inspectionConfig) {
        this.inspectionConfig = inspectionConfig;
    }

    /**
     * 获取 检查类型
     * @return InspectionType
     */
    public InspectionType getInspectionType() {
        return inspectionType;
    }

    /**
     * 设置 检查类型
     * @param inspectionType 检查类型
     */
    public void setInspectionType(InspectionType inspectionType) {
        this.inspectionType = inspectionType;
    }

    /**
     * 获取 检查范围
     * @return InspectionScope
     */
    public InspectionScope getInspectionScope() {
        return inspectionScope;
    }

    /**
     * 设置 检查范围
     * @param inspectionScope 检查范围
     */
    public void setInspectionScope(InspectionScope inspectionScope) {
        this.inspectionScope = inspectionScope;
    }

    /**
     * 获取 检查结果处理方式
     * @return InspectionHandleType
     */
    public InspectionHandleType getHandleType() {
        return handleType;
    }

    /**
     * 设置 检查结果处理方式
     * @param handleType 检查结果处理方式
     */
    public void setHandleType(InspectionHandleType handleType) {
        this.handleType = handleType;
    }

    /**
     * 获取 资金计划体系
     * @return FundPlanSystem
     */
    public FundPlanSystem getSystem() {
        return this.system;
    }

    /**
     * 设置 资金计划体系
     * @param system 资金计划体系
     */
    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    /**
     * 添加控制策略
     *
     * @param billMatchRule 控制策略
     */
    public void addMatchRule(BillMatchRule billMatchRule) {
        // putIfAbsent keeps the first rule registered for an id; adding another rule with the same
        // id does not replace it.
        this.billMatchRuleMap.putIfAbsent(billMatchRule.getId(), billMatchRule);
    }

    /**
     * 获取控制策略
     *
     * @param matchRuleId   控制策略ID
     */
    public BillMatchRule getMatchRule(Long matchRuleId) {
        // Returns null when no rule was added for the id.
        return this.billMatchRuleMap.get(matchRuleId);
    }

    /**
     * 获取 控制期间
     * @return ControlTime
     */
    public ControlTime getControlTime() {
        return controlTime;
    }

    /**
     * 设置 控制期间
     * @param controlTime 控制期间
     */
    public void setControlTime(ControlTime controlTime) {
        this.controlTime = controlTime;
    }

    /**
     * 获取 控制时间范围
     * @return InspectDateRange
     */
    public InspectDateRange getInspectDateRange() {
        return inspectDateRange;
    }

    /**
     * 设置 控制时间范围
     * @param inspectDateRange 控制时间范围
     */
    public void setInspectDateRange(InspectDateRange inspectDateRange) {
        this.inspectDateRange = inspectDateRange;
    }

    /**
     * 获取 所有检查报表组织范围
     * @return Set<Long>
     */
    public Set<Long> getInspectReportOrgScope() {
        // Returns the live set, not a copy, so changes made through it affect this context.
        return inspectReportOrgScope;
    }

    /**
     * 设置/添加 报表组织范围
     * @param orgId 报表组织id
     */
    public void addInspectReportOrgScope(Long orgId) {
        // Org ids that EmptyUtil judges empty are skipped, so these add methods never put them
        // into the scope.
        if (EmptyUtil.isEmpty(orgId)) {
            return;
        }
        this.inspectReportOrgScope.add(orgId);
    }

    /**
     * 批量设置/添加 报表组织范围
     * @param orgIds 报表组织集合
     */
    public void addAllInspectReportOrgScope(Collection<Long> orgIds) {
        // A null or empty collection is ignored. Each element goes through
        // addInspectReportOrgScope, so the same empty check applies, and the set drops any
        // duplicates.
        if (EmptyUtil.isEmpty(orgIds)) {
            return;
        }
        orgIds.forEach(this::addInspectReportOrgScope);
    }

    /**
     * 获取执行来源
     */
    public InspectionExecType getExecType() {
        return execType;
    }

    /**
     * 设置执行来源
     */
    public void setExecType(InspectionExecType execType) {
        this.execType = execType;
    }

    /**
     * There is no setter. The store is created once per context, and callers fill and read it
     * through the returned reference.
     */
    public BusinessBillExecuteRecordInfo getBusinessBillExecuteRecordInfo() {
        return businessBillExecuteRecordInfo;
    }

    public boolean isControlTraceInspect() {
        // False until setControlTraceInspect is called, as boolean fields start out false.
        return controlTraceInspect;
    }

    public void setControlTraceInspect(boolean controlTraceInspect) {
        this.controlTraceInspect = controlTraceInspect;
    }

    {
        // The initializer runs for every new context before any constructor body, so these three
        // are always ready. The other fields stay null until set.
        this.billMatchRuleMap = new HashMap<>(16);
        this.inspectReportOrgScope = new HashSet<>(16);
        this.businessBillExecuteRecordInfo = new BusinessBillExecuteRecordInfo();
    }
}
