/*
 * Holds one inspection scheme as a plain mutable bean: the control system it belongs to, its
 * number and name, the inspection type, scope and repair method, who is notified, whether it is
 * preset, and two lists of occupy rules. Each getter returns the field as stored and each setter
 * replaces it, with no checks or defaults, so every reference and list field is null until set.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.InspectionHandleType;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.enums.InspectionType;

/**
 * <pre>
 *     Description: 稽查方案
 * </pre>
 **/
public class InspectionConfig {
    /**
     * Identifier of the scheme; a boxed Long, so it stays null until setId is called.
     */
    private Long id;

    /**
     * 管控方案
     */
    private Long systemId;
    /**
     * 方案编号
     */
    private String number;

    /**
     * 方案名称
     */
    private String name;

    /**
     * 稽查类型
     */
    private InspectionType inspectionType;

    /**
     * 稽查范围
     */
    private InspectionScope inspectionScope;

    /**
     * 稽查异常修复方式
     */
    private InspectionHandleType handleType;

    /**
     * 通知人员
     */
    private List<Long> notifyObjIdList;

    /**
     * 是否预置数据
     */
    private boolean isPreset;

    /**
     * 预占稽查控制配置
     */
    private List<InspectionPreOccupyRule> preOccupyRuleList;

    /**
     * 实占稽查控制配置
     */
    private List<InspectionActualOccupyRule> actualOccupyRuleList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public InspectionType getInspectionType() {
        return inspectionType;
    }

    public void setInspectionType(InspectionType inspectionType) {
        this.inspectionType = inspectionType;
    }

    public InspectionScope getInspectionScope() {
        return inspectionScope;
    }

    public void setInspectionScope(InspectionScope inspectionScope) {
        this.inspectionScope = inspectionScope;
    }

    /**
     * Returns the stored list itself, so changes made through it change this scheme; null if never
     * set.
     */
    public List<Long> getNotifyObjIdList() {
        return notifyObjIdList;
    }

    public void setNotifyObjIdList(List<Long> notifyObjIdList) {
        this.notifyObjIdList = notifyObjIdList;
    }

    public boolean isPreset() {
        return isPreset;
    }

    /**
     * The field is named isPreset while the accessor pair is isPreset/setPreset, so bean tools see
     * a property named preset; it defaults to false.
     */
    public void setPreset(boolean preset) {
        isPreset = preset;
    }

    /**
     * The pre-occupy and actual-occupy rule lists are kept apart, and each may be null
     * independently of the other.
     */
    public List<InspectionPreOccupyRule> getPreOccupyRuleList() {
        return preOccupyRuleList;
    }

    public void setPreOccupyRuleList(List<InspectionPreOccupyRule> preOccupyRuleList) {
        this.preOccupyRuleList = preOccupyRuleList;
    }

    public List<InspectionActualOccupyRule> getActualOccupyRuleList() {
        return actualOccupyRuleList;
    }

    public void setActualOccupyRuleList(List<InspectionActualOccupyRule> actualOccupyRuleList) {
        this.actualOccupyRuleList = actualOccupyRuleList;
    }

    public InspectionHandleType getHandleType() {
        return handleType;
    }

    public void setHandleType(InspectionHandleType handleType) {
        this.handleType = handleType;
    }
}
