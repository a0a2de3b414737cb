package kd.tmc.fpm.olap.enums;

/**
 * 多维(Shrek)同步命令类型
 */
public enum ShrekCommandType {
    /**
     * 同步模型(cube)，不存在时创建
     */
    SYNC_CUBE,
    /**
     * 同步维度及其成员树
     */
    SYNC_DIMENSION
}
