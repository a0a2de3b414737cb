package kd.tmc.fpm.business.domain.enums;

/**
 * @description 编报填报的数据类型
 */
public enum ReportDataType {

    /**
     * 当期数据
     */
    CURR_AMT,

    /**
     * 累计数据
     */
    ROLL_AMT,

    /**
     * 汇总数据
     */
    SUMMARY,

    /**
     * 维度成员数据
     */
    DIM_MEM,

    /**
     * 其他
     */
    OTHERS;
}
