/*
 * Kinds of counterparty or operator a receipt or payment can name (customer, supplier, person or
 * business unit), each coded by an identifier such as "bd_customer" with a multilingual label.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @Description 收支操作人类型
 */
public enum InoutOpUserTypeEnum {
    BD_CUSTOMER("bd_customer", new MultiLangEnumBridge("客户", "InoutOpUserTypeEnum_0", "tmc-fpm-common")),
    BD_SUPPLIER("bd_supplier", new MultiLangEnumBridge("供应商", "InoutOpUserTypeEnum_1", "tmc-fpm-common")),
    BOS_USER("bos_user", new MultiLangEnumBridge("人员", "InoutOpUserTypeEnum_2", "tmc-fpm-common")),
    BOS_ORG("bos_org", new MultiLangEnumBridge("业务单元", "InoutOpUserTypeEnum_3", "tmc-fpm-common"));

    private String code;
    private MultiLangEnumBridge name;

    InoutOpUserTypeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Returns the label bridge unresolved, so the caller loads the localized text when it needs
     * it.
     */
    public MultiLangEnumBridge getName() {
        return this.name;
    }
}
