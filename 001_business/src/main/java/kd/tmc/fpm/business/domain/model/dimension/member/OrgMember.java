/*
 * Org-dimension member that adds enable and disable dates and a sum flag to DimMember, and extends
 * copy so these fields carry over. copy casts the base copy to OrgMember, which holds only when
 * the base copy builds its instance through create, overridden here to return an OrgMember.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import java.util.Date;

/**
 * 组织维度
 */
public class OrgMember extends DimMember {
    private static final long serialVersionUID = 1L;
    /**
     * 启用日期
     */
    private Date enableDate;
    /**
     * 禁用日期
     */
    private Date disableDate;
    /**
     * 是否汇总组织
     */
    private boolean sum;

    public Date getEnableDate() {
        return enableDate;
    }

    public void setEnableDate(Date enableDate) {
        this.enableDate = enableDate;
    }

    public Date getDisableDate() {
        return disableDate;
    }

    public void setDisableDate(Date disableDate) {
        this.disableDate = disableDate;
    }

    public void setSum(boolean sum) {
        this.sum = sum;
    }

    /**
     * Carries the enable and disable dates and the sum flag over to the copy, besides the base
     * fields.
     */
    @Override
    public OrgMember copy() {
        OrgMember newMember = (OrgMember) super.copy();
        // The dates are copied by reference; Date is mutable, so the copy and the original share
        // them.
        newMember.setEnableDate(this.enableDate);
        newMember.setDisableDate(this.disableDate);
        newMember.setSum(this.sum);
        return newMember;
    }

    @Override
    protected DimMember create() {
        return new OrgMember();
    }
}
