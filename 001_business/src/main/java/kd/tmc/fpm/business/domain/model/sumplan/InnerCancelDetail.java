/*
 * Holds one line of internal offset detail. It carries dimension ids (subject, settlement type,
 * company, organisation and other dimensions), three amounts, the report and report data it comes
 * from, an offset batch number, and our-side and counterpart organisation. It has only fields with
 * getters and setters: no amount is derived and no equality is defined, so instances compare by
 * identity in sets and maps.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 内抵明细表各金额
 */

public class InnerCancelDetail implements Serializable {
    private Long subjectId;
    private Long settleTypeId;
    private Long companyId;
    private Long otherDimId;
    private Long orgId;
    /**
     * avCancelAmt, cancelAmt and balanceAmt are set independently; nothing here checks that they
     * add up, so any such rule lives in the code that fills them.
     */
    private BigDecimal avCancelAmt;
    private BigDecimal cancelAmt;
    private BigDecimal balanceAmt;
    private Long reportId;
    private Long reportDataId;
    private String reportNumber;
    private String offsetBatchNumber;
    /**
     * ourSideOrg is an id while the counterpart is held only by name in correspondenceOrgName, so
     * the two are not matched by id here.
     */
    private Long ourSideOrg;
    private String correspondenceOrgName;
    /**
     * otherDimId, otherDimId1 and otherDimId2 are three separate fields, with no order or link
     * enforced between them.
     */
    private Long otherDimId1;
    private Long otherDimId2;

    public Long getSettleTypeId() {
        return settleTypeId;
    }

    public void setSettleTypeId(Long settleTypeId) {
        this.settleTypeId = settleTypeId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getOtherDimId() {
        return otherDimId;
    }

    public void setOtherDimId(Long otherDimId) {
        this.otherDimId = otherDimId;
    }

    public String getReportNumber() {
        return reportNumber;
    }

    public void setReportNumber(String reportNumber) {
        this.reportNumber = reportNumber;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public BigDecimal getAvCancelAmt() {
        return avCancelAmt;
    }

    public void setAvCancelAmt(BigDecimal avCancelAmt) {
        this.avCancelAmt = avCancelAmt;
    }

    public BigDecimal getCancelAmt() {
        return cancelAmt;
    }

    public void setCancelAmt(BigDecimal cancelAmt) {
        this.cancelAmt = cancelAmt;
    }

    public BigDecimal getBalanceAmt() {
        return balanceAmt;
    }

    public void setBalanceAmt(BigDecimal balanceAmt) {
        this.balanceAmt = balanceAmt;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public String getOffsetBatchNumber() {
        return offsetBatchNumber;
    }

    public void setOffsetBatchNumber(String offsetBatchNumber) {
        this.offsetBatchNumber = offsetBatchNumber;
    }

    public Long getOurSideOrg() {
        return ourSideOrg;
    }

    public void setOurSideOrg(Long ourSideOrg) {
        this.ourSideOrg = ourSideOrg;
    }

    public String getCorrespondenceOrgName() {
        return correspondenceOrgName;
    }

    public void setCorrespondenceOrgName(String correspondenceOrgName) {
        this.correspondenceOrgName = correspondenceOrgName;
    }


    public Long getOtherDimId1() {
        return otherDimId1;
    }

    public void setOtherDimId1(Long otherDimId1) {
        this.otherDimId1 = otherDimId1;
    }

    public Long getOtherDimId2() {
        return otherDimId2;
    }

    public void setOtherDimId2(Long otherDimId2) {
        this.otherDimId2 = otherDimId2;
    }
}
