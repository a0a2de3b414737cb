/*
 * Pairs two bias-reason base data kinds with a localized name, a fixed Long value and a code, each
 * set once in the constructor and read through getters.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 基础资料类型
 */
public enum AuxBdType {
    ORG_INNER_BIAS_REASON(new MultiLangEnumBridge("集团内偏差原因", "AuxBdType_0", "tmc-fpm-business"),
            1555856719941529600L, "ORG-876546"), ORG_OUT_BIAS_REASON(new MultiLangEnumBridge("集团外偏差原因", "AuxBdType_1", "tmc-fpm-business"),
            1555856719941528888L, "ORG-876548");

    private MultiLangEnumBridge name;
    private Long value;
    private String number;

    /**
     * Loaded from the multi-language bridge on each call, not cached.
     */
    public String getName() {
        return name.loadKDString();
    }

    public Long getValue() {
        return value;
    }

    public String getNumber() {
        return number;
    }

    AuxBdType(MultiLangEnumBridge name, Long value, String number) {
        this.value = value;
        this.name = name;
        this.number = number;
    }

}
