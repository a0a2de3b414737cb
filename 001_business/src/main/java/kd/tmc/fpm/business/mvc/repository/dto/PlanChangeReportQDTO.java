/*
 * Serializable query holder for plan change reports, filtering by body system, report organisation
 * and either a single report period or a list of periods. The fields are plain get/set pairs, and
 * any left unset stay null.
 */
package kd.tmc.fpm.business.mvc.repository.dto;

import java.io.Serializable;
import java.util.List;

public class PlanChangeReportQDTO implements Serializable {
    //体系
    private Long bodySysId;
    //某期间
    private Long reportPeriodId;
    //期间列表
    private List<Long> reportPeriodIdList;
    //某单位
    private Long reportOrgId;

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    /**
     * Sits alongside the single reportPeriodId, so a caller can pass one period or many. The list
     * is stored as given, not copied.
     */
    public List<Long> getReportPeriodIdList() {
        return reportPeriodIdList;
    }

    public void setReportPeriodIdList(List<Long> reportPeriodIdList) {
        this.reportPeriodIdList = reportPeriodIdList;
    }

    public Long getBodySysId() {
        return bodySysId;
    }

    public void setBodySysId(Long bodySysId) {
        this.bodySysId = bodySysId;
    }
}
