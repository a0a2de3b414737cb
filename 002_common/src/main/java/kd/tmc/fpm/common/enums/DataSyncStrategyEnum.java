/*
 * Defines two strategies coded "update" and "discard", each with a label. getName resolves the
 * text through the bridge and getValue returns the code; no lookup from a code back to its
 * constant is defined.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 数据同步策略
 */
public enum DataSyncStrategyEnum {

    UPDATE("update",new MultiLangEnumBridge("更新目标单", "DataSyncStrategyEnum_0", "tmc-fpm-common")),
    DISCARD("discard", new MultiLangEnumBridge("废弃目标单", "DataSyncStrategyEnum_1", "tmc-fpm-common"));

    private String value;

    private MultiLangEnumBridge name;

    DataSyncStrategyEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }


}
