/*
 * Serializable set of switches telling a report loader which optional parts to fill in: template,
 * period member, system id, period type, auditor, informant, company member, rate table, rate date
 * and status. Each switch is a primitive boolean that starts false. A caller must therefore turn
 * on every part it needs before passing the object on.
 */
package kd.tmc.fpm.business.mvc.repository.dto;

import java.io.Serializable;

public class ReportNeedPropDTO implements Serializable {
    /**
     * Fixed at 1 so that serialized copies stay readable while the field set is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Being primitive, none of these flags can be null, so "not set" and "false" are the same
     * state.
     */
    private boolean needTemplate;//模板
    private boolean needPeriodMember;//期间
    private boolean needSystemId;//体系
    private boolean needReportPeriodType;//周期
    private boolean needAuditErId;//审核人
    private boolean needInformantErId;//填报人
    private boolean needCompanyMember;//单位
    private boolean needRateTableId;//汇率表
    private boolean needRateDate;//汇率日期
    private boolean needReportStatus;//报表状态

    /**
     * Getters use the "is" prefix, as bean tools expect for primitive booleans.
     */
    public boolean isNeedTemplate() {
        return needTemplate;
    }

    public void setNeedTemplate(boolean needTemplate) {
        this.needTemplate = needTemplate;
    }

    public boolean isNeedPeriodMember() {
        return needPeriodMember;
    }

    public void setNeedPeriodMember(boolean needPeriodMember) {
        this.needPeriodMember = needPeriodMember;
    }

    public boolean isNeedSystemId() {
        return needSystemId;
    }

    public void setNeedSystemId(boolean needSystemId) {
        this.needSystemId = needSystemId;
    }

    public boolean isNeedReportPeriodType() {
        return needReportPeriodType;
    }

    public void setNeedReportPeriodType(boolean needReportPeriodType) {
        this.needReportPeriodType = needReportPeriodType;
    }

    public boolean isNeedAuditErId() {
        return needAuditErId;
    }

    public void setNeedAuditErId(boolean needAuditErId) {
        this.needAuditErId = needAuditErId;
    }

    public boolean isNeedInformantErId() {
        return needInformantErId;
    }

    public void setNeedInformantErId(boolean needInformantErId) {
        this.needInformantErId = needInformantErId;
    }

    public boolean isNeedCompanyMember() {
        return needCompanyMember;
    }

    public void setNeedCompanyMember(boolean needCompanyMember) {
        this.needCompanyMember = needCompanyMember;
    }

    public boolean isNeedRateTableId() {
        return needRateTableId;
    }

    public void setNeedRateTableId(boolean needRateTableId) {
        this.needRateTableId = needRateTableId;
    }

    public boolean isNeedRateDate() {
        return needRateDate;
    }

    public void setNeedRateDate(boolean needRateDate) {
        this.needRateDate = needRateDate;
    }

    public boolean isNeedReportStatus() {
        return needReportStatus;
    }

    public void setNeedReportStatus(boolean needReportStatus) {
        this.needReportStatus = needReportStatus;
    }
}
