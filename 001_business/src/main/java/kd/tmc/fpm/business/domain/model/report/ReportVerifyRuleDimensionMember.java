/*
 * Serializable holder that pairs a dimension ID with one of its members' ID and display name; the
 * fields are only set and read through accessors, nothing is checked, and any of them may be null.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

/**
 * @description:  关键指标规则维度成员
 */
public class ReportVerifyRuleDimensionMember implements Serializable {
    /**
     * A fixed serial version keeps serialized instances readable while these three fields keep the
     * same names and types.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 维度ID
     */
    private Long dimensionId;

    /**
     * 维度成员ID
     */
    private Long dimensionMemberId;

    /**
     * 维度成员名称
     */
    private String dimensionMemberName;




    public Long getDimensionMemberId() {
        return dimensionMemberId;
    }

    public void setDimensionMemberId(Long dimensionMemberId) {
        this.dimensionMemberId = dimensionMemberId;
    }

    public String getDimensionMemberName() {
        return dimensionMemberName;
    }

    public void setDimensionMemberName(String dimensionMemberName) {
        this.dimensionMemberName = dimensionMemberName;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }
}
