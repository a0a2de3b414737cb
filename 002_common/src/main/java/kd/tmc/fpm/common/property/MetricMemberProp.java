/*
 * Lists the buttons, operation keys and header fields of a metric member form. The fields include
 * the body system the metric belongs to, and the type, use, data type, formula and preset type
 * that describe the metric.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

/**
 * Inherits the common keys of TmcBaseDataProp and adds the metric-specific ones below.
 */
public class MetricMemberProp extends TmcBaseDataProp {

    public static final String BTN_OK = "btnok";

    public static final String BTN_ADD = "btn_addmember";

    public static final String OP_CHK_DISABLE = "chkdisable";

    public static final String OP_DELETE = "delete";

    public static final String IS_PRESET = "preset";

    //-------------------------------------------数据头字段------------------------------------------------
    /**
     * 归属主系统
     */
    public static final String BODY_SYS = "bodysystem";

    /**
     * Appends .id to the body-system key bodysystem, giving a dotted path that reaches the id of
     * the referenced record rather than the record itself.
     */
    public static final String BODY_SYS_ID = "bodysystem.id";

    /**
     * 计量类型
     */
    public static final String HEAD_METRIC_TYPE = "metrictype";

    /**
     * 计量用途
     */
    public static final String HEAD_METRIC_USE = "metricuse";

    /**
     * 计量数据类型
     */
    public static final String HEAD_METRIC_DATA_TYPE = "metricdatatype";

    /**
     * 计算公式
     */
    public static final String HEAD_METRIC_FORMULA = "computeformula";

    /**
     * 计算公式-原始值
     */
    public static final String HEAD_METRIC_FORMULA_VALUE = "computeformulavalue_tag";

    /**
     * 描述
     */
    public static final String HEAD_METRIC_DESC = "description";

    /*
     * 预设类型[HEAD_METRIC_PRESET_TYPE]:控制[计量数据类型，计算公式]字段显示：
     *      HEAD_METRIC_PRESET_TYPE = 普通：计量数据类型显示，计算公式不显示
     *      HEAD_METRIC_PRESET_TYPE = 计算公式：计量数据类型显示，计算公式显示
     *      HEAD_METRIC_PRESET_TYPE = 业务流程：计量数据类型不显示，计算公式不显示
     */
    public static final String HEAD_METRIC_PRESET_TYPE = "metricpresettype";

}
