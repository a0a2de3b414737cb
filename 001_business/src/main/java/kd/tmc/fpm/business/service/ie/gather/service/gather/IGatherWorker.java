package kd.tmc.fpm.business.service.ie.gather.service.gather;

/**
 * 数据采集 后台任务
 */
public interface IGatherWorker {

    /**
     * 执行工作
     */
    void doWork();
}
