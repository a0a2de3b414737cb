/*
 * Carries the query for drilling from a report cell into its execution records: the system, report
 * and report data row of the cell, how the records should be shown, and a business bill given by
 * id and type. It is a plain serializable bean with no checks, and unset fields stay null.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.ExecRecordShowTypeEnum;

/**
 * 报表单元格联查执行记录的查询参数
 */
public class LinkExecRecordParamDTO implements Serializable {

    /**
     * 体系id
     */
    private Long systemId;

    /**
     * 报表id
     */
    private Long reportId;

    /**
     * 单元格对应的编制数据id
     */
    private Long reportDataId;

    /**
     * 执行记录呈现样式
     */
    private ExecRecordShowTypeEnum showType;

    /**
     * 业务单据id
     */
    private Long bizBillId;

    /**
     * 业务单据类型
     */
    private String entityType;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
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

    public ExecRecordShowTypeEnum getShowType() {
        return showType;
    }

    /**
     * showType is an enum, so an unset style is null rather than a default.
     */
    public void setShowType(ExecRecordShowTypeEnum showType) {
        this.showType = showType;
    }

    public Long getBizBillId() {
        return bizBillId;
    }

    /**
     * bizBillId and entityType are set separately; nothing here requires both or checks that they
     * match.
     */
    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }
}
