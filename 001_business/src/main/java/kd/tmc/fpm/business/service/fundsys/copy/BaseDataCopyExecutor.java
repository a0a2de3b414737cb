package kd.tmc.fpm.business.service.fundsys.copy;

/**
 * 基础资料复制执行器：组装复制处理链并执行
 */
public interface BaseDataCopyExecutor {

    /**
     * 执行复制
     */
    void execute();
}
