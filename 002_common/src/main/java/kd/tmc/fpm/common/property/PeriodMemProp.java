/*
 * Adds period-member header keys to those from BaseDimMemberProp; report type, start date, end
 * date and year share their values with PeriodMemberProp, while declarestatus appears only here.
 */
package kd.tmc.fpm.common.property;

public class PeriodMemProp extends BaseDimMemberProp {

    // 汇报版本
    public static final String HEAD_REPORTTYPE = "reporttype";

    // 开始日期
    public static final String HEAD_STARTDATE = "startdate";

    // 结束日期
    public static final String HEAD_ENDDATE = "enddate";

    // 能否申报
    public static final String HEAD_DECLARESTATUS = "declarestatus";

    // 年份
    public static final String HEAD_YEAR = "year";

}
