/*
 * Serializable result of gathering one source bill, or one entry row of it, identified by bill id
 * and, where used, entry id, with the bill number, a detail text and the outcome.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

import java.io.Serializable;

/**
 * @Description 采集记录：一张源单（或源单分录）的采集结果
 */
public class GatherRecord implements Serializable {

    /**
     * 源单id
     */
    private Long sourceBillId;

    /**
     * 源单分录id
     */
    private Long sourceEntryId;

    /**
     * 源单编号
     */
    private String sourceNumber;

    /**
     * 执行详情
     */
    private String execDetail;

    /**
     * 执行结果：成功/失败
     */
    private Boolean executeResult;

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getSourceEntryId() {
        return sourceEntryId;
    }

    public void setSourceEntryId(Long sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }

    public String getSourceNumber() {
        return sourceNumber;
    }

    public void setSourceNumber(String sourceNumber) {
        this.sourceNumber = sourceNumber;
    }

    public String getExecDetail() {
        return execDetail;
    }

    public void setExecDetail(String execDetail) {
        this.execDetail = execDetail;
    }

    /**
     * executeResult is a Boolean, so null means that no outcome has been set, which is distinct
     * from false.
     */
    public Boolean getExecuteResult() {
        return executeResult;
    }

    public void setExecuteResult(Boolean executeResult) {
        this.executeResult = executeResult;
    }
}
