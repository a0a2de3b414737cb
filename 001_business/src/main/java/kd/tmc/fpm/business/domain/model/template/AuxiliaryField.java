/*
 * Serializable bean for an auxiliary field: id, owning system, name, code, preset and enable
 * flags, use type and field type. Only the id, name and use type have getters; the other values
 * are set but not read back through this class.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldType;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;

/**
 * 辅助字段（fpm_auxiliaryfields）
 */
public class AuxiliaryField implements Serializable {

    private Long id;

    /**
     * 所属体系
     */
    private Long systemId;

    private String name;

    private String number;

    /**
     * 是否预置
     */
    private boolean preSet;

    /**
     * 使用类型
     */
    private AuxiliaryFieldsUseType useType;

    /**
     * 字段类型
     */
    private AuxiliaryFieldType type;

    /**
     * 启用状态
     */
    private boolean enable;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Both flags are primitives, so preset and enable stay false unless set.
     */
    public void setPreSet(boolean preSet) {
        this.preSet = preSet;
    }

    /**
     * Null until setUseType is called; comparing it with == against a constant then simply gives
     * false.
     */
    public AuxiliaryFieldsUseType getUseType() {
        return useType;
    }

    public void setUseType(AuxiliaryFieldsUseType useType) {
        this.useType = useType;
    }

    public void setType(AuxiliaryFieldType type) {
        this.type = type;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
