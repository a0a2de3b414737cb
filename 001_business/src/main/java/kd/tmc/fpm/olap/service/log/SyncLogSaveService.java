package kd.tmc.fpm.olap.service.log;

import java.util.List;

import kd.tmc.fpm.olap.model.ShrekSyncLog;

/**
 * 多维同步日志服务
 */
public interface SyncLogSaveService {

    /**
     * 新增同步日志
     */
    void create(List<ShrekSyncLog> logList);

    /**
     * 查询体系下待同步的日志，按创建先后排序
     */
    List<ShrekSyncLog> queryWaitSyncLogs(Long systemId);

    /**
     * 按日志id回写同步状态及失败原因
     */
    void updateSyncStatus(List<ShrekSyncLog> logList);
}
