/*
 * Holds the key strings for the auxiliary fields base data form: a confirm button, the preset
 * flag, the body system, the use type and the type.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

/**
 * @description：辅助字段属性
 */
public class AuxiliaryFieldsProp extends TmcBaseDataProp {
    public static final String BTN_CONFIRM = "btn_confirm";
    public static final String	IS_PRESET = "ispreset";
    public static final String BODY_SYS = "bodysys";
    public static final String	USE_TYPE = "usetype";
    public static final String	TYPE = "type";

    /**
     * Cache key for the auxiliary list model; its string value equals the constant's name.
     */
    public static final String AUXILIARY_LIST_MODEL_CASH_KEY = "AUXILIARY_LIST_MODEL_CASH_KEY";


}
