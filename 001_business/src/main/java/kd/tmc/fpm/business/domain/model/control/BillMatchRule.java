/*
 * Holds one business data-fetch rule of a plan system: the bill type it reads, its extra and apply
 * condition strings, the entry it maps from, an enable flag and the field-to-dimension mappings.
 * Every field is plain getter and setter state with no checks. Equality and hashing use only the
 * id, so rules with the same id are equal however the rest differs, and two rules with null ids
 * are equal as well.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * 业务取数规则：业务单据字段与资金计划体系维度的匹配映射
 */
public class BillMatchRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * 所属体系id
     */
    private Long systemId;

    private String name;

    private String number;

    /**
     * 业务单据类型
     */
    private String entityType;

    /**
     * 例外条件
     */
    private String extraCondition;

    /**
     * 取数的映射分录，与单据类型相同时按单据头取数
     */
    private String mappingEntryNumber;

    /**
     * 适用条件
     */
    private String applyCondition;

    /**
     * Held as a Boolean wrapper, so the flag can be null as well as true or false.
     */
    private Boolean enable;

    /**
     * 维度匹配映射，规则没有映射分录时为空
     */
    private List<MatchMapping> mappings;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getExtraCondition() {
        return extraCondition;
    }

    public void setExtraCondition(String extraCondition) {
        this.extraCondition = extraCondition;
    }

    public String getMappingEntryNumber() {
        return mappingEntryNumber;
    }

    public void setMappingEntryNumber(String mappingEntryNumber) {
        this.mappingEntryNumber = mappingEntryNumber;
    }

    public String getApplyCondition() {
        return applyCondition;
    }

    public void setApplyCondition(String applyCondition) {
        this.applyCondition = applyCondition;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    /**
     * May return null, since unlike bizProps in BillBizInfo no default list is created.
     */
    public List<MatchMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<MatchMapping> mappings) {
        this.mappings = mappings;
    }

    /**
     * 规则以id区分
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BillMatchRule that = (BillMatchRule) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        // Prints only id, systemId, number and entityType; name, conditions, mapping entry, enable
        // flag and mappings are left out.
        return "BillMatchRule{" +
                "id=" + id +
                ", systemId=" + systemId +
                ", number='" + number + '\'' +
                ", entityType='" + entityType + '\'' +
                '}';
    }
}
