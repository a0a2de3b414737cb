/*
 * Defines two uses an auxiliary field can serve, coded "plan" and "execDeviationAnalysis", each
 * with a label that getNameStr resolves. No lookup from a code back to its constant is defined.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum AuxiliaryFieldUseTypeEnum {
    PLAN(new MultiLangEnumBridge("编制", "AuxiliaryFieldUseTypeEnum_0", "tmc-fpm-common"), "plan"),
    EXEC_DEVIATION_ANALYSIS(new MultiLangEnumBridge("执行偏差分析", "AuxiliaryFieldUseTypeEnum_1", "tmc-fpm-common"), "execDeviationAnalysis");

    AuxiliaryFieldUseTypeEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    private MultiLangEnumBridge name;
    private String value;

    /**
     * Resolves the text from the bridge on each call.
     */
    public String getNameStr() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
