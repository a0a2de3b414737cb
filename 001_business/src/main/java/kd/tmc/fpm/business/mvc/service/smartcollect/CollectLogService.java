/*
 * Contract for removing collect log records in bulk, given their ids.
 */
package kd.tmc.fpm.business.mvc.service.smartcollect;

import java.util.List;

public interface CollectLogService {
    /**
     * 批量删除归集日志listid
     *
     * @param collectLogIds id集合
     */
    void batchDeleteCollectLogs(List<Long> collectLogIds);
}
