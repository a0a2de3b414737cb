package kd.tmc.fpm.business.domain.enums;

/**
 * @description 期间粒度成员类型
 *
 */
public enum PeriodMemberType {



    /**
     * 年
     */
    YEAR,

    /**
     * 月
     */
    MONTH,

    /**
     * 旬
     */
    TEN_DAYS,

    /**
     * 年周
     */
    YEAR_WEEK,

    /**
     * 月周
     */
    MONTH_WEEK,

    /**
     * 日
     */
    DAY

}
