package kd.tmc.fpm.olap.enums;

/**
 * 多维同步状态，以枚举名存储在体系、维度、成员的 shreksyncstatus 及同步日志中
 */
public enum ShrekSyncStatus {
    /**
     * 待同步
     */
    WAIT_SYNC,
    /**
     * 同步完成
     */
    SYNC_DONE,
    /**
     * 同步失败
     */
    SYNC_FAILED
}
