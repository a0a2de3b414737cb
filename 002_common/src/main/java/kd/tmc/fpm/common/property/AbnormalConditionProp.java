/*
 * Holds the control and field key strings used by the abnormal-condition query settings form,
 * alongside the inherited base-data keys.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

/**
 * description: 异常报警预警查询设置属性
 *
 */
public class AbnormalConditionProp extends TmcBaseDataProp {
    public static final String F_FILTER_GRID = "ffiltergrid";
    public static final String TV_FIELDS = "tv_fields";
    public static final String F_EXPRESSION = "fexpression";
    public static final String SHOW_ADVANCE_PANEL = "SHOW_ADVANCE_PANEL";
}
