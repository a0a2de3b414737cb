/*
 * Names the context entries that hold lookup maps: budget systems, custom dimension members keyed
 * by budget dimension, and model metadata for rule calculation.
 */
package kd.tmc.fpm.common.constant;

public class FpmContextInfoConst {
    /**
     * 场景：预算维度数据转换负数,这里缓存预算系统用Map<客户预算系统编号, 预算维度成员> 的map
     */
    public static final String FUND_SYSTEM = "fundSystem";

    /**
     * 场景：预算维度数据转换负数,这里缓存自定义维度用Map<预算维度, 自定义维度成员> 的map
     */
    public static final String DIM_MEMBER_MAP = "dimMemberMap";

    /**
     * 场景：模型元数据缓存。规则执行计算取数取维度。
     */
    public static final String DIM_METRIC = "dimMetric";
}
