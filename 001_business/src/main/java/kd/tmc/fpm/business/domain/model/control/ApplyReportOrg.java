/*
 * Serializable holder for a report organization's id, number and name; every field starts null and
 * is set independently.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

public class ApplyReportOrg implements Serializable {
    private Long reportOrgId;
    private String reportOrgNumber;
    private String reportOrgName;

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public String getReportOrgNumber() {
        return reportOrgNumber;
    }

    public void setReportOrgNumber(String reportOrgNumber) {
        this.reportOrgNumber = reportOrgNumber;
    }

    public String getReportOrgName() {
        return reportOrgName;
    }

    public void setReportOrgName(String reportOrgName) {
        this.reportOrgName = reportOrgName;
    }
    /**
     * The id is printed bare while number and name are wrapped in single quotes, so a null string
     * shows as 'null' and a null id as null.
     */
    @Override
    public String toString() {
        return "ApplyReportOrg{" +
                "reportOrgId=" + reportOrgId +
                ", reportOrgNumber='" + reportOrgNumber + '\'' +
                ", reportOrgName='" + reportOrgName + '\'' +
                '}';
    }
}
