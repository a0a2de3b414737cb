/*
 * Holds parameter keys for moving tree data: the service handler class name and the left tree
 * filter.
 */
package kd.tmc.fpm.common.constant;

/**
 * @Title:树形数据移动相关常量
 */
public class TreeDataMoveConstant {

    /**
     * 业务服务处理类名key
     */
    public static final String PARAM_KEY_SERVICE_NAME = "serviceName";

    public static final String DATA_PARAM_KEY_LEFT_FILTER = "leftTreeFilter";

}
