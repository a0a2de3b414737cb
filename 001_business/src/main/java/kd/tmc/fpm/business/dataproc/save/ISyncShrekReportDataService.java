package kd.tmc.fpm.business.dataproc.save;

import java.util.Collection;

/**
 * Syncs by batch execute record id, either a single id or a collection.
 */
public interface ISyncShrekReportDataService {

    /**
     * 包含单据状态的数据
     *
     * @param batchExecuteRecordId 预执行关联表
     */
    void syncReport(Long batchExecuteRecordId);

    /**
     * 包含单据状态的数据批量
     *
     * @param batchExecuteRecordIds 预执行关联表
     */
    void syncReport(Collection<Long> batchExecuteRecordIds);
}
