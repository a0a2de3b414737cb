/*
 * Holds twelve amount-measure constants, each with a CamelCase string code such as "PlanAmt" and a
 * MultiLangEnumBridge label. Unlike several sibling enums, it defines no static lookup by code, so
 * callers that need to map a stored code back to a constant have to scan values() themselves.
 * getName resolves the label and getValue returns the code.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum AmtEnum {
    ACTAMT(new MultiLangEnumBridge("已执行额度","AmtEnum_0", "tmc-fpm-common"), "ActAmt"),
    PLANAMT(new MultiLangEnumBridge("计划额度","AmtEnum_1", "tmc-fpm-common"), "PlanAmt"),
    ACTBALANCEAMT(new MultiLangEnumBridge("执行差额","AmtEnum_2", "tmc-fpm-common"), "ActBalanceAmt"),
    IMPLEMENTATIONRATE(new MultiLangEnumBridge("执行率", "AmtEnum_3","tmc-fpm-common"), "ImplementationRate"),

    LOCKAMT(new MultiLangEnumBridge("预占用额度","AmtEnum_4", "tmc-fpm-common"), "LockAmt"),
    USEAMT(new MultiLangEnumBridge("可用额度","AmtEnum_5", "tmc-fpm-common"), "UseAmt"),


    ACTBALANCERATE(new MultiLangEnumBridge("偏差率","AmtEnum_6", "tmc-fpm-common"), "ActBalanceRate"),
    DECLAREPLANAMT(new MultiLangEnumBridge("申报计划额度","AmtEnum_7", "tmc-fpm-common"), "DeclarePlanAmt"),
    CURRENTADJUSTAMT(new MultiLangEnumBridge("本期调整额度","AmtEnum_8", "tmc-fpm-common"), "CurrentAdjustAmt"),
    DECLAREEXEDIFFAMT(new MultiLangEnumBridge("申报执行差额","AmtEnum_9", "tmc-fpm-common"), "DeclareExeDiffAmt"),
    DECLAREIMPLRATE(new MultiLangEnumBridge("申报执行率","AmtEnum_10", "tmc-fpm-common"), "DeclareImplRate"),
    DECLAREDEVIATIONRATE(new MultiLangEnumBridge("申报偏差率","AmtEnum_11", "tmc-fpm-common"), "DeclareDeviationRate");
    /**
     * 枚举值名称
     */
    private MultiLangEnumBridge name = null;

    /**
     * 字面值
     */
    private String value = null;

    private AmtEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * 获取名称
     *
     * @return
     */
    public String getName() {
        // Loads the text from the bridge again on every call; it is not cached in the constant.
        return this.name.loadKDString();
    }

    /**
     * 获取字面值
     *
     * @return
     */
    public String getValue() {
        // Codes differ from the constant names, e.g. PLANAMT gives "PlanAmt", so Enum.valueOf on a
        // code like "PlanAmt" would throw.
        return this.value;
    }

}
