/*
 * Mutable bean for one dimension of a key-indicator rule: its id, name, type and member entries.
 * Each setter stores its value without checks, so any field stays null until set.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * @description:  关键指标规则维度
 */
public class ReportVerifyRuleDimension implements Serializable {
    /**
     * A fixed serial version keeps older serialized forms readable after compatible changes to the
     * fields; changing this number makes those forms fail to load.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 维度ID
     */
    private Long dimensionId;

    /**
     * 维度名称
     */
    private String dimensionName;

    /**
     * 维度类型
     */
    private DimensionType dimsionEnums;

    /**
     * 维度成员
     */
    private List<ReportVerifyRuleDimensionMember> memberParams;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public DimensionType getDimsionEnums() {
        return dimsionEnums;
    }

    public void setDimsionEnums(DimensionType dimsionEnums) {
        this.dimsionEnums = dimsionEnums;
    }

    public List<ReportVerifyRuleDimensionMember> getMemberParams() {
        return memberParams;
    }

    /**
     * Stored by reference, so later edits to the caller's list show through getMemberParams.
     */
    public void setMemberParams(List<ReportVerifyRuleDimensionMember> memberParams) {
        this.memberParams = memberParams;
    }
}
