/*
 * Carries the request fields shared by inspection and repair runs: the scheme id, a date window,
 * and period and organization scope lists. InspectHeader and RepairHeader extend it; nothing here
 * checks that startDate comes before endDate or that the lists are non-null.
 */
package kd.tmc.fpm.business.domain.model.inspection.header;

import java.util.Date;
import java.util.List;

/**
 * <pre>
 *     Description: 稽查通用头
 * </pre>
 **/
public class BaseHeader {
    /**
     * 稽查方案
     */
    private Long inspectionConfigId;

    /**
     * 稽查开始日期
     */
    private Date startDate;

    /**
     * 稽查结束日期
     */
    private Date endDate;

    /**
     * 稽查期间范围
     */
    private List<Long> periodScope;

    /**
     * 稽查组织范围
     */
    private List<Long> orgScope;

    public Long getInspectionConfigId() {
        return inspectionConfigId;
    }

    public void setInspectionConfigId(Long inspectionConfigId) {
        this.inspectionConfigId = inspectionConfigId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Returns the stored list itself, and null when no scope was set, since the field has no
     * initial value.
     */
    public List<Long> getPeriodScope() {
        return periodScope;
    }

    public void setPeriodScope(List<Long> periodScope) {
        this.periodScope = periodScope;
    }

    public List<Long> getOrgScope() {
        return orgScope;
    }

    public void setOrgScope(List<Long> orgScope) {
        this.orgScope = orgScope;
    }
}
