/*
 * Enumerates three custom dimension slots, each with a code, a label bridge and an order number
 * running 1 to 3 in declaration order.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum DimensionRelEnum {
    CUSTOM_1("CUSTOM_1",new MultiLangEnumBridge( "自定义维度1","DimensionRelEnum_0", "tmc-fpm-common"),1),
    CUSTOM_2("CUSTOM_2", new MultiLangEnumBridge("自定义维度2","DimensionRelEnum_1", "tmc-fpm-common"),2),
    CUSTOM_3("CUSTOM_3",new MultiLangEnumBridge("自定义维度3","DimensionRelEnum_2", "tmc-fpm-common"),3);

    private String code;

    private MultiLangEnumBridge name;


    /**
     * The order matches the number in each code, so CUSTOM_2 has order 2; no lookup by order is
     * defined here, so callers compare getOrder() themselves.
     */
    private int order;


    DimensionRelEnum(String code, MultiLangEnumBridge name,int order) {
        this.code = code;
        this.name = name;
        this.order = order;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the bridge rather than loaded text.
     */
    public MultiLangEnumBridge getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }
}
