/*
 * Holds the control and button key strings for the batch form that sets control intensity,
 * coefficient and detail control basis.
 */
package kd.tmc.fpm.common.property;

/**
 * description:指标属性设置属性
 */
public class BatchSetProp {
    public static final String CONTROL_INTENSITY = "controlintensity";
    public static final String CONTROL_COEFFICIENT = "controlcoefficient";
    public static final String DETAIL_CONTROL = "detailcontrol";
    public static final String DETAIL_CONTROL_BASIS = "detailcontrolbasis";
    public static final String  BTN_OK = "btnok";
}
