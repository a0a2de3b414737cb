/*
 * Names the data parameters of a tree data move: model, dimension type, and ids selected on the
 * right.
 */
package kd.tmc.fpm.common.constant;

public class TreeDataMoveDataParamConstant {
    public static final String PARAM_KEY_MODEL = "model";

    public static final String PARAM_KEY_DIM_TYPE = "dimType";

    public static final String PARAM_KEY_RIGHT_SELECTED_IDS = "rightSelectedIds";
}
