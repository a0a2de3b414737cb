/*
 * Two offset states, before and after, each pairing a stored numeric-string code ("1" or "2") with
 * a multilingual label bridge.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @ClassName InnerCancelStatusEnum
 * @Description 抵消状态
 */
public enum InnerCancelStatusEnum {
    CANCEL_BEFORE("1", new MultiLangEnumBridge("抵消前","InnerCancelStatusEnum_0","tmc-fpm-common")),
    CANCEL_AFTER("2", new MultiLangEnumBridge("抵消后","InnerCancelStatusEnum_1","tmc-fpm-common"));

    private String code;
    private MultiLangEnumBridge name;

    InnerCancelStatusEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Returns the bridge itself, so callers load the display text from it.
     */
    public MultiLangEnumBridge getName() {
        return this.name;
    }
}
