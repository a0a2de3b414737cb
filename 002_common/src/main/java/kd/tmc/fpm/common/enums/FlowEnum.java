/*
 * Classifies flow as balance, inflow, outflow, unlimited or net inflow, each stored as a letter
 * code A to E with a label bridge.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 流向类型
 */
public enum  FlowEnum {

    BALANCE(new MultiLangEnumBridge("余额","FlowEnum_0", "tmc-fpm-common"),"A"),
    INFLOW(new MultiLangEnumBridge("流入","FlowEnum_1", "tmc-fpm-common"),"B"),
    OUTFLOW(new MultiLangEnumBridge("流出","FlowEnum_2", "tmc-fpm-common"),"C"),
    NONLIMIT(new MultiLangEnumBridge("不限","FlowEnum_3", "tmc-fpm-common"),"D"),
    NETINFLOW(new MultiLangEnumBridge("净流入","FlowEnum_4", "tmc-fpm-common"),"E");

    private MultiLangEnumBridge name = null;

    private String value= null;

    FlowEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Loads the label text through the bridge on each call; unlike several sibling enums, no
     * reverse lookup from a letter code is defined here, so callers must match getValue()
     * themselves.
     */
    public String getName() {
        return this.name.loadKDString();
    }

    public String getValue() {
        return this.value;
    }
}
