/*
 * Adds period keys to those from DimensionMemberProp; it has no declare-status key but adds
 * periodtype, which PeriodMemProp lacks, and its constant names carry no HEAD_ prefix.
 */
package kd.tmc.fpm.common.property;

public class PeriodMemberProp extends DimensionMemberProp {

    /**
     * 汇报版本
     */
    public static final String REPORTTYPE = "reporttype";

    /**
     * 开始日期
     */
    public static final String STARTDATE = "startdate";

    /**
     * 结束日期
     */
    public static final String ENDDATE = "enddate";

    /**
     * 年份
     */
    public static final String YEAR = "year";

    /**
     * 期间类型
     */
    public static final String PERIODTYPE = "periodtype";
}
