package kd.tmc.fpm.business.domain.enums;

/**
 * @description 指标取值类型
 */
public enum MetricValType {

    /**
     * 字段
     */
    FILED,

    /**
     * 公式
     */
    FORMULA;
}
