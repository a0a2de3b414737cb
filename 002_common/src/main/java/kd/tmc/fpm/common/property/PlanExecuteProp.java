/*
 * Names the fields of a plan execution record: report org, source bill number, business bill type,
 * body system, eight detail extension fields and a modify toolbar item.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class PlanExecuteProp extends TmcBaseDataProp {
    /**
     * 预算单位
     */
    public static final String REPORTORG = "reportorg";
    /**
     * 源单号
     */
    public static final String BIZBILLCODE = "bizbillcode";
    /**
     * 业务单据类型
     */
    public static final String BILLBIZETYPE = "billbizetype";
    /**
     * 主体系统
     */
    public static final String MODEL = "bodysys";
    /**
     * The values detailext1 to detailext8 reappear in QueryBalanceProp behind a detail_ prefix,
     * for example detail_detailext1.
     */
    public static final String DETAIL_EXT1 = "detailext1";
    public static final String DETAIL_EXT2 = "detailext2";
    public static final String DETAIL_EXT3 = "detailext3";
    public static final String DETAIL_EXT4 = "detailext4";
    public static final String DETAIL_EXT5 = "detailext5";
    public static final String DETAIL_EXT6 = "detailext6";
    public static final String DETAIL_EXT7 = "detailext7";
    public static final String DETAIL_EXT8 = "detailext8";
    public static final String BAR_MODIFY = "bar_modify";

}
