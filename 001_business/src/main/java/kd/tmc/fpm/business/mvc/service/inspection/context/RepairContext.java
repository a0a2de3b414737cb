package kd.tmc.fpm.business.mvc.service.inspection.context;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.enums.InspectionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.inspection.ControlRepairInfo;
import kd.tmc.fpm.business.domain.model.inspection.InspectDateRange;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;

/**
 * 控制数据合规检查修复业务上下文
 */

public class RepairContext {

    /**
     * 检查日志id
     */
    private Long inspectionLogId;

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
     * 资金计划体系
     */
    private FundPlanSystem system;

    /**
     * 控制时间范围
     */
    private InspectDateRange inspectDateRange;

    /**
     * 所有检查报表组织范围
     */
    private Set<Long> inspectReportOrgScope;

    /**
     * 勾选的数据ids(即检查结果表的行ID)
     */
    private List<Long> execRecordIdList;

    /**
     * 修复信息集合
     */
    private List<ControlRepairInfo> controlRepairInfoList;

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
        // Returns the set held now; after setInspectReportOrgScope this is the caller's own set.
        return inspectReportOrgScope;
    }

    /**
     * 设置 所有检查报表组织范围
     * @param inspectReportOrgScope 报表组织集合
     */
    public void setInspectReportOrgScope(Set<Long> inspectReportOrgScope) {
        // Replaces the initial set outright; passing null makes the later add methods fail.
        this.inspectReportOrgScope = inspectReportOrgScope;
    }

    /**
     * 获取 勾选的数据ids
     * @return List<Long>
     */
    public List<Long> getExecRecordIdList() {
        // Ids are rows of the inspection result table, as selected for repair.
        return execRecordIdList;
    }

    /**
     * 设置 勾选的数据ids
     * @param execRecordIdList 勾选的数据ids
     */
    public void setExecRecordIdList(List<Long> execRecordIdList) {
        this.execRecordIdList = execRecordIdList;
    }

    /**
     * 设置/添加 报表组织范围
     * @param orgId 报表组织id
     */
    public void addInspectReportOrgScope(Long orgId) {
        // Empty org ids are skipped, so the scope never gains them through this method.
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
        if (EmptyUtil.isEmpty(orgIds)) {
            return;
        }
        // Each id passes the same empty check as a single add; duplicates collapse in the set.
        orgIds.forEach(this::addInspectReportOrgScope);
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
     * 获取 检查日志id
     * @return Long
     */
    public Long getInspectionLogId() {
        return inspectionLogId;
    }

    /**
     * 设置 检查日志id
     * @param inspectionLogId 检查日志id
     */
    public void setInspectionLogId(Long inspectionLogId) {
        this.inspectionLogId = inspectionLogId;
    }

    /**
     * 获取 修复信息集合
     * @return List<ControlRepairInfo>
     */
    public List<ControlRepairInfo> getControlRepairInfoList() {
        // Null until set, since only the org scope is created when the context is built.
        return controlRepairInfoList;
    }

    /**
     * 设置 修复信息集合
     * @param controlRepairInfoList 修复信息集合
     */
    public void setControlRepairInfoList(List<ControlRepairInfo> controlRepairInfoList) {
        this.controlRepairInfoList = controlRepairInfoList;
    }

    {
        this.inspectReportOrgScope = new HashSet<>(16);
    }
}
