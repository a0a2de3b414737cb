package kd.tmc.fpm.business.domain.enums;

/**
 * @description 计划调整状态
 */
public enum ReportPlanChangeStatus {

    /**
     * 未调整
     */
    UNCHANGE,

    /**
     * 调整中关联
     */
    CHANGING,

    /**
     * 已调整
     */
    CHANGED;



}
