/*
 * Serializable report query holder combining the filters of the plan change query with plan type,
 * process status, report status, split and main-table flags, and an organisation id list. Every
 * field is a nullable reference, so an unset filter is null rather than a default value. Callers
 * fill only the criteria they need through the setters.
 */
package kd.tmc.fpm.business.mvc.repository.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;

public class ReportQDTO implements Serializable {
    //体系
    private Long bodySysId;
    //某期间
    private Long reportPeriodId;
    //期间列表
    private List<Long> reportPeriodIdList;
    //某单位
    private Long reportOrgId;
    //计划维度
    private ReportPlanType reportPlanType;
    //过程状态
    private ReportProcessStatus processStatus;
    //报表状态
    private ReportStatus reportStatus;

    /**
     * Boxed Boolean, so it can be null as well as true or false. Unboxing a null into a boolean
     * throws NullPointerException, so readers must test for null first.
     */
    private Boolean split;

    /**
     * Also a nullable Boolean. Its getter is named isMainTable but returns Boolean, so bean tools
     * that look for getX may not pick it up as a property.
     */
    private Boolean mainTable;

    /**
     * Multi-organisation counterpart of reportOrgId. The list reference is stored as given.
     */
    private List<Long> reportOrgIdList;

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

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

    public ReportPlanType getReportPlanType() {
        return reportPlanType;
    }

    public void setReportPlanType(ReportPlanType reportPlanType) {
        this.reportPlanType = reportPlanType;
    }

    public ReportProcessStatus getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(ReportProcessStatus processStatus) {
        this.processStatus = processStatus;
    }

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

    public Boolean getSplit() {
        return split;
    }

    public void setSplit(Boolean split) {
        this.split = split;
    }

    public List<Long> getReportOrgIdList() {
        return reportOrgIdList;
    }

    public void setReportOrgIdList(List<Long> reportOrgIdList) {
        this.reportOrgIdList = reportOrgIdList;
    }

    /**
     * Returns the boxed value, which may be null; callers must not unbox it blindly.
     */
    public Boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(Boolean mainTable) {
        this.mainTable = mainTable;
    }
}
