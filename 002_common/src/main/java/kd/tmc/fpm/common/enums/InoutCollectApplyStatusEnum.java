/*
 * Declaration states for inflow/outflow forecast collection, coded A (not declared), B (declaring)
 * and C (declared), each paired with a multilingual label.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @Description 预测资金流入流出归集-申报状态
 */
public enum InoutCollectApplyStatusEnum {
    NOT_APPLY("A", new MultiLangEnumBridge("未申报", "InoutCollectApplyStatusEnum_0", "tmc-fpm-common")),
    APPLYING("B", new MultiLangEnumBridge("申报中", "InoutCollectApplyStatusEnum_1", "tmc-fpm-common")),
    APPLIED("C", new MultiLangEnumBridge("已申报", "InoutCollectApplyStatusEnum_2", "tmc-fpm-common"));

    private String code;
    private MultiLangEnumBridge name;

    InoutCollectApplyStatusEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Hands back the bridge rather than a string, and the caller resolves the localized text.
     */
    public MultiLangEnumBridge getName() {
        return this.name;
    }
}
