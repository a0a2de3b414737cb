/*
 * Kinds of change a sync log entry records; saved and read back as the enum name.
 */
package kd.tmc.fpm.olap.enums;

/**
 * 同步日志类型：编制数据的新增、更新、删除
 */
public enum SyncLogType {
    INSERT,
    UPDATE,
    DELETE
}
