/*
 * Carries one sync record for a report-data entry. The full-sync service builds it with WAIT_SYNC
 * status and no id or time. SyncLogSaveServiceImpl stores it and stamps the time, reloads it with
 * its id, and later writes back its status and message by that id.
 */
package kd.tmc.fpm.olap.model;

import java.util.Date;

import kd.tmc.fpm.olap.enums.ShrekSyncStatus;
import kd.tmc.fpm.olap.enums.SyncLogType;

/**
 * 多维同步日志：记录待同步到多维的编制数据及其同步结果
 */
public class ShrekSyncLog {
    /**
     * Primary key of the stored record. It is null before create, and updateSyncStatus matches
     * records by it. Waiting logs are also sorted by it.
     */
    private Long id;
    /**
     * 体系id
     */
    private Long systemId;
    /**
     * 数据id(编制数据分录id)
     */
    private Long entityId;
    /**
     * 数据所属实体
     */
    private String entityName;
    private SyncLogType logType;
    private ShrekSyncStatus syncStatus;
    /**
     * 同步失败原因
     */
    private String message;
    /**
     * create ignores any value set here and stamps one shared time on the whole batch, so logs
     * saved together carry equal times.
     */
    private Date createTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public SyncLogType getLogType() {
        return logType;
    }

    public void setLogType(SyncLogType logType) {
        this.logType = logType;
    }

    public ShrekSyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(ShrekSyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
