/*
 * Names the six execution-number service operations: writing, deleting and releasing an actual
 * occupation, and the same three for a pre-occupation. Each constant pairs a code string with a
 * multi-language bridge that holds the display name and its resource key.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 预算执行数服务类型枚举
 */
public enum ExecuteNumberServiceEnum {

    ACTUAL_OCCUPY("NumberOfExecWrite", new MultiLangEnumBridge("执行数写入（实占）",
            "ExecuteNumberServiceEnum_0", "tmc-fpm-business")),

    CANCLE_ACTUAL_OCCUPY("NumberOfExecDelete", new MultiLangEnumBridge("执行数删除（取消实占）",
            "ExecuteNumberServiceEnum_1", "tmc-fpm-business")),

    RELEASE_ACTUAL_OCCUPY("NumberOfExecRelease", new MultiLangEnumBridge("执行数释放（释放实占）",
            "ExecuteNumberServiceEnum_2", "tmc-fpm-business")),

    PREEMPTED_OCCUPY("PreOccupyNumberWrite", new MultiLangEnumBridge("预占时机",
            "ExecuteNumberServiceEnum_3", "tmc-fpm-business")),

    CANCLE_PREEMPTED_OCCUPY("PreOccupyNumberDelete", new MultiLangEnumBridge("取消预占时机",
            "ExecuteNumberServiceEnum_4", "tmc-fpm-business")),

    RELEASE_PREEMPTED_OCCUPY("PreOccupyNumberRelease", new MultiLangEnumBridge("释放预占时机",
            "ExecuteNumberServiceEnum_5", "tmc-fpm-business"));

    private String code;

    private MultiLangEnumBridge name;

    ExecuteNumberServiceEnum(String code,MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * The display name comes from the bridge's toString, while getCode returns the fixed code,
     * such as "NumberOfExecWrite" for ACTUAL_OCCUPY.
     */
    public String getName() {
        return name.toString();
    }

}
