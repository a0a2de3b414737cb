/*
 * Lists the scopes by which dimension members can be chosen, each with a camel-case code and a
 * label bridge, and resolves a stored code to its constant.
 */
package kd.tmc.fpm.common.enums;

import java.util.Objects;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum DimensionMemberScopeEnum {
    DIRECT_SUB_LEVEL("DirectSubLevel",new MultiLangEnumBridge("直接下级（含本级）", "DimensionMemberScopeEnum_0", "tmc-fpm-common")),
    SUM_NODE_THIS_LEVEL("SumNodeThisLevel",  new MultiLangEnumBridge("汇总节点本级", "DimensionMemberScopeEnum_1", "tmc-fpm-common")),
    FIXED_MEMBER("FixedMember",  new MultiLangEnumBridge("固定成员", "DimensionMemberScopeEnum_2", "tmc-fpm-common")),
    SELECT_WHEN_VIEWING("SelectWhenViewing", new MultiLangEnumBridge("查看时选择", "DimensionMemberScopeEnum_3", "tmc-fpm-common"));

    private String value;

    private MultiLangEnumBridge bridge;

    DimensionMemberScopeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge=bridge;
    }

    public String getValue() {
        return this.value;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    /**
     * Loads the label text from the same bridge that getBridge returns.
     */
    public String getName(){
        return this.bridge.loadKDString();
    }

    /**
     * Uses Objects.equals so a null code does not throw; since every constant has a non-null code,
     * null and unmatched codes, including a differently cased "fixedmember", both return null.
     */
    public static DimensionMemberScopeEnum getDimensionMemberScopeEnumByValue(String value) {
        DimensionMemberScopeEnum[] values = DimensionMemberScopeEnum.values();
        for (DimensionMemberScopeEnum dimensionMemberScopeEnum : values) {
            if (Objects.equals(value, dimensionMemberScopeEnum.getValue())) {
                return dimensionMemberScopeEnum;
            }
        }
        return null;
    }
}
