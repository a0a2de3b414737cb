/*
 * Defines bill states keyed by the single-letter codes A, B and C. getByCode maps a stored code
 * back to its constant, and getName returns the unresolved bridge.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @Description 单据状态枚举类
 */
public enum BillStatusEnum {

    STAGE("A", new MultiLangEnumBridge("暂存", "BillStatusEnum_0", "tmc-fpm-common")),
    COMMITTED("B", new MultiLangEnumBridge("已提交", "BillStatusEnum_1", "tmc-fpm-common")),
    AUDITED("C", new MultiLangEnumBridge("已审核", "BillStatusEnum_2", "tmc-fpm-common"));
    private String code;

    private MultiLangEnumBridge name;

    private BillStatusEnum(String code, MultiLangEnumBridge name) {

        this.code = code;
        this.name = name;
    }

    public String getCode() {

        return code;
    }

    public MultiLangEnumBridge getName() {

        return name;
    }


    /**
     * Returns null instead of throwing for a null or unknown code. Matching is case-sensitive, so
     * "a" finds nothing while "A" yields STAGE.
     */
    public static BillStatusEnum getByCode(String code) {
        if (code == null) {
            return null;
        }
        for (BillStatusEnum billStatusEnum : BillStatusEnum.values()) {
            if (billStatusEnum.getCode().equals(code)) {
                return billStatusEnum;
            }
        }
        return null;
    }
}
