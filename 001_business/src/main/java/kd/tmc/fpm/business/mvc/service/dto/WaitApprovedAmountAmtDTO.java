/*
 * Carries query parameters tied to a summary record: the record id, a set of sub-organisation ids,
 * report data ids as one string, an approval id, a currency list and a single currency id, plus an
 * enable flag and two sets of report data ids. The builder and the six-argument constructor fill
 * only the first six. The enable flag and the two report data id sets can be given only through
 * setters after construction. All collections are stored by reference, so later changes by the
 * caller show through.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class WaitApprovedAmountAmtDTO
        implements Serializable {


    private Long sumRecordId;

    private Set<Long> allSubOrgId;

    /**
     * Held as one string rather than a collection. This class neither splits nor validates it, so
     * its format is settled between whoever writes it and whoever reads it.
     */
    private String reportDataIdStr;

    private Long approvalId;

    /**
     * The list and the single id are kept side by side and set independently. Nothing keeps them
     * consistent, so the single id need not appear in the list.
     */
    private List<Long> currencyIds;
    private Long currencyId;

    /**
     * A primitive, so it is false by default, including on every object the builder returns.
     */
    private boolean enable;

    private Set<Long> allReportDataIds;

    private Set<Long> allChildReportDataIds;

    public WaitApprovedAmountAmtDTO() {
    }

    /**
     * Leaves enable false and both report data id sets null; only the six given values are set.
     */
    public WaitApprovedAmountAmtDTO(Long sumRecordId, Set<Long> allSubOrgId, String reportDataIdStr, Long approvalId, List<Long> currencyIds, Long currencyId) {
        this.sumRecordId = sumRecordId;
        this.allSubOrgId = allSubOrgId;
        this.reportDataIdStr = reportDataIdStr;
        this.approvalId = approvalId;
        this.currencyIds = currencyIds;
        this.currencyId = currencyId;
    }

    public Long getSumRecordId() {
        return sumRecordId;
    }

    public void setSumRecordId(Long sumRecordId) {
        this.sumRecordId = sumRecordId;
    }

    public Set<Long> getAllSubOrgId() {
        return allSubOrgId;
    }

    public void setAllSubOrgId(Set<Long> allSubOrgId) {
        this.allSubOrgId = allSubOrgId;
    }

    public String getReportDataIdStr() {
        return reportDataIdStr;
    }

    public void setReportDataIdStr(String reportDataIdStr) {
        this.reportDataIdStr = reportDataIdStr;
    }

    public Long getApprovalId() {
        return approvalId;
    }

    public void setApprovalId(Long approvalId) {
        this.approvalId = approvalId;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Set<Long> getAllReportDataIds() {
        return allReportDataIds;
    }

    public void setAllReportDataIds(Set<Long> allReportDataIds) {
        this.allReportDataIds = allReportDataIds;
    }

    public Set<Long> getAllChildReportDataIds() {
        return allChildReportDataIds;
    }

    public void setAllChildReportDataIds(Set<Long> allChildReportDataIds) {
        this.allChildReportDataIds = allChildReportDataIds;
    }

    public static WaitApprovedAmountAmtDTOBuilder builder(){
        return new WaitApprovedAmountAmtDTOBuilder();
    }

    /**
     * Mirrors only the six constructor arguments, and build delegates to that constructor. Values
     * for the setter-only fields must therefore be set on the returned object.
     */
    public static class WaitApprovedAmountAmtDTOBuilder{
        private Long sumRecordId;

        private Set<Long> allSubOrgId;

        private String reportDataIdStr;

        private Long approvalId;

        private List<Long> currencyIds;
        private Long currencyId;

        public WaitApprovedAmountAmtDTOBuilder() {
        }

        public WaitApprovedAmountAmtDTOBuilder sumRecordId(Long sumRecordId) {
            this.sumRecordId = sumRecordId;
            return this;
        }

        public WaitApprovedAmountAmtDTOBuilder allSubOrgId(Set<Long> allSubOrgId) {
            this.allSubOrgId = allSubOrgId;
            return this;
        }

        public WaitApprovedAmountAmtDTOBuilder reportDataIdStr(String reportDataIdStr) {
            this.reportDataIdStr = reportDataIdStr;
            return this;
        }

        public WaitApprovedAmountAmtDTOBuilder approvalId(Long approvalId) {
            this.approvalId = approvalId;
            return this;
        }

        public WaitApprovedAmountAmtDTOBuilder currencyIds(List<Long> currencyIds) {
            this.currencyIds = currencyIds;
            return this;
        }

        public WaitApprovedAmountAmtDTOBuilder currencyId(Long currencyId) {
            this.currencyId = currencyId;
            return this;
        }

        public WaitApprovedAmountAmtDTO build(){
            return new WaitApprovedAmountAmtDTO(this.sumRecordId, this.allSubOrgId, this.reportDataIdStr, this.approvalId, this.currencyIds, this.currencyId);
        }
    }
}
