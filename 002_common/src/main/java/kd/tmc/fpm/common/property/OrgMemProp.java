/*
 * Adds organisation-member header keys to those inherited from BaseDimMemberProp: currency, source
 * and parent-source ids, the reporting parent, and the effective and expiry dates.
 */
package kd.tmc.fpm.common.property;

public class OrgMemProp extends BaseDimMemberProp {

    // 是否本位币，数据头
    public static final String HEAD_ISSUM = "issum";

    // 币别，数据头
    public static final String HEAD_CURRENCY = "currency";

    // 数据源id，数据头
    public static final String HEAD_SOURCEID = "sourceid";

    // 上级数据源id，数据头
    public static final String HEAD_SOURCEPARENTID = "sourceparentid";

    // 上级汇报，数据头
    public static final String HEAD_CAPORG = "caporg";

    // 生效日期
    public static final String HEAD_ENABLE_DATE = "enabledate";

    // 失效日期
    public static final String HEAD_DISABLE_DATE = "disabledate";

}
