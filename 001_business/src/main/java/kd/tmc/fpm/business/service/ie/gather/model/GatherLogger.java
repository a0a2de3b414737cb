/*
 * Serializable holder for the summary of one gather run together with its per-source GatherRecord
 * entries. It only stores the values that callers set; nothing here validates them or derives one
 * from another. Object fields other than records start null, and gatherCount starts at 0.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * @Description 采集日志：一次采集的汇总信息及采集记录
 */
public class GatherLogger implements Serializable {

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 单据状态
     */
    private String billStatus;

    /**
     * 审核日期
     */
    private Date auditDate;

    /**
     * 修改时间
     */
    private Date modifyTime;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 执行详情
     */
    private String executeDetail;

    /**
     * 源单类型
     */
    private String sourceBill;

    /**
     * 采集方案id
     */
    private Long collectCase;

    /**
     * 采集数量
     */
    private int gatherCount;

    /**
     * 中断错误信息
     */
    private String errorInfo;

    /**
     * 采集组织id
     */
    private Set<Long> applyOrgIds;

    /**
     * 采集记录
     */
    private List<GatherRecord> records = new ArrayList<>(10);

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    public void setAuditDate(Date auditDate) {
        this.auditDate = auditDate;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getExecuteDetail() {
        return executeDetail;
    }

    public void setExecuteDetail(String executeDetail) {
        this.executeDetail = executeDetail;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public Long getCollectCase() {
        return collectCase;
    }

    public void setCollectCase(Long collectCase) {
        this.collectCase = collectCase;
    }

    /**
     * gatherCount is a plain int set by the caller, and it is not derived from the size of
     * records.
     */
    public int getGatherCount() {
        return gatherCount;
    }

    public void setGatherCount(int gatherCount) {
        this.gatherCount = gatherCount;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    /**
     * applyOrgIds stays null until it is set, unlike records, so readers must handle null.
     */
    public Set<Long> getApplyOrgIds() {
        return applyOrgIds;
    }

    public void setApplyOrgIds(Set<Long> applyOrgIds) {
        this.applyOrgIds = applyOrgIds;
    }

    /**
     * The live list is returned, so adding to it changes the records of this logger.
     */
    public List<GatherRecord> getRecords() {
        return records;
    }

    /**
     * The list is replaced outright, and passing null here makes getRecords return null.
     */
    public void setRecords(List<GatherRecord> records) {
        this.records = records;
    }
}
