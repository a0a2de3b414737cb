/*
 * Lists the detail dimension types a plan detail row can carry, from counterparty, contract, plan
 * date and amount fields to eight extra slots, each paired with a stored code and a localized
 * label. A code is handled as a plain string, and getName(String) turns such a code back into a
 * display label by scanning the constants.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum DetailDimTypeEnum {

    /**
     * Each code string is spelled exactly like its constant name, so getValue() and name() give
     * the same text; the static lookup compares against this code case-sensitively.
     */
    CONNTERPARTY_TYPE(new MultiLangEnumBridge("对手方类型", "DetailDimTypeEnum_0", "tmc-fpm-common"), "CONNTERPARTY_TYPE"),
    COUNTERPARTY_NAME(new MultiLangEnumBridge("对手方名称", "DetailDimTypeEnum_1", "tmc-fpm-common"),"COUNTERPARTY_NAME"),
    INVEST_FIN_CATE(new MultiLangEnumBridge("投融资品类", "DetailDimTypeEnum_2", "tmc-fpm-common"), "INVEST_FIN_CATE"),
    BANK_CATE(new MultiLangEnumBridge("银行类别", "DetailDimTypeEnum_3", "tmc-fpm-common"), "BANK_CATE"),
    CONTRACT_NO(new MultiLangEnumBridge("合同编号", "DetailDimTypeEnum_4", "tmc-fpm-common"), "CONTRACT_NO"),
    CONTRACT_NAME(new MultiLangEnumBridge("合同名称", "DetailDimTypeEnum_5", "tmc-fpm-common"), "CONTRACT_NAME"),
    PLAN_DATE(new MultiLangEnumBridge("计划日期", "DetailDimTypeEnum_6", "tmc-fpm-common"), "PLAN_DATE"),
    PLAN_AMOUNT(new MultiLangEnumBridge("计划金额", "DetailDimTypeEnum_7", "tmc-fpm-common"), "PLAN_AMOUNT"),
    BANK_ACCOUNT(new MultiLangEnumBridge("本方账号", "DetailDimTypeEnum_8", "tmc-fpm-common"), "BANK_ACCOUNT"),
    BUSINESS_PARTNER(new MultiLangEnumBridge("商务伙伴", "DetailDimTypeEnum_9", "tmc-fpm-common"), "BUSINESS_PARTNER"),

    /**
     * The eight extra entries build their default label by formatting the slot number into the
     * text, so EXTRA_3 gets 3 in its label, while their resource keys continue from _10 to _17.
     */
    EXTRA_1(new MultiLangEnumBridge(String.format("自定义字段%s", 1), "DetailDimTypeEnum_10", "tmc-fpm-common"), "EXTRA_1"),
    EXTRA_2(new MultiLangEnumBridge(String.format("自定义字段%s", 2), "DetailDimTypeEnum_11", "tmc-fpm-common"), "EXTRA_2"),
    EXTRA_3(new MultiLangEnumBridge(String.format("自定义字段%s", 3), "DetailDimTypeEnum_12", "tmc-fpm-common"), "EXTRA_3"),
    EXTRA_4(new MultiLangEnumBridge(String.format("自定义字段%s", 4), "DetailDimTypeEnum_13", "tmc-fpm-common"), "EXTRA_4"),
    EXTRA_5(new MultiLangEnumBridge(String.format("自定义字段%s", 5), "DetailDimTypeEnum_14", "tmc-fpm-common"), "EXTRA_5"),
    EXTRA_6(new MultiLangEnumBridge(String.format("自定义字段%s", 6), "DetailDimTypeEnum_15", "tmc-fpm-common"), "EXTRA_6"),
    EXTRA_7(new MultiLangEnumBridge(String.format("自定义字段%s", 7), "DetailDimTypeEnum_16", "tmc-fpm-common"), "EXTRA_7"),
    EXTRA_8(new MultiLangEnumBridge(String.format("自定义字段%s", 8), "DetailDimTypeEnum_17", "tmc-fpm-common"), "EXTRA_8");

    private MultiLangEnumBridge bridge = null;

    private String value;

    private DetailDimTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        // The label is loaded through the bridge on every call; nothing is cached on the constant.
        return this.bridge.loadKDString();
    }

    /**
     * Linear scan over values(); returns null both for a null code and for a code no constant
     * carries, for example "EXTRA_9" or "extra_1".
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        }

        for (DetailDimTypeEnum se : DetailDimTypeEnum.values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }
}
