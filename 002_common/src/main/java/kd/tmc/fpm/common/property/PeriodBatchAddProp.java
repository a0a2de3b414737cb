/*
 * Names the header fields of a batch-add-periods form: report version, week start type, a
 * merged-version filter flag, the years, and the starting natural year and week.
 */
package kd.tmc.fpm.common.property;

public class PeriodBatchAddProp {

    /**
     * 汇报版本
     */
    public static final String HEAD_REPORTTYPE = "reporttype";

    /**
     * 每周开始类型
     */
    public static final String HEAD_WEEKTYPE = "weektype";

    /**
     * 是否只显示聚合版本
     */
    public static final String HEAD_ISMERGE = "ismerge";

    /**
     * 年
     */
    public static final String HEAD_YEARS = "years";

    /**
     * 开始自然年
     */
    public static final String HEAD_STARTYEAR = "startyear";

    /**
     * 开始自然年的星期
     */
    public static final String HEAD_STARTNODE = "startnode";


}
