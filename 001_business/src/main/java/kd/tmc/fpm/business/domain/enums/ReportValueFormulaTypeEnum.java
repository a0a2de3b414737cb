/*
 * Maps report value formula types (plan, executed, pre-occupied, original, reported and reference
 * amounts) to lowercase field-style codes such as "fplantamt", with a multilingual name for each.
 * The static get and getName resolve a stored code to the constant or to its display name.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description 报表指标取值公式类型枚举
 */
public enum ReportValueFormulaTypeEnum {

    /**
     * 计划额度
     */
    PLAN_QUOTA(new MultiLangEnumBridge("计划额度", "ReportValueFormulaTypeEnum_0", "tmc-fpm-business"), "fplantamt"),

    /**
     * 执行额度
     */
    EXECUTED_QUOTA(new MultiLangEnumBridge("已执行额度", "ReportValueFormulaTypeEnum_1", "tmc-fpm-business"), "fexecutedamt"),

    /**
     * 预占额度
     */
    PRE_QUOTA(new MultiLangEnumBridge("预占额度", "ReportValueFormulaTypeEnum_2", "tmc-fpm-business"), "fpreamt"),

    /**
     * 原始申报额度
     */
    ORIGIN_QUOTA(new MultiLangEnumBridge("原始申报额度", "ReportValueFormulaTypeEnum_3", "tmc-fpm-business"), "foriginamt"),

    /**
     * 上报核定额度
     */
    REPORT_QUOTA(new MultiLangEnumBridge("上报核定额度", "ReportValueFormulaTypeEnum_4", "tmc-fpm-business"), "freportamt"),

    /**
     * 计划参考值
     */
    PLAN_TEM_QUOTA(new MultiLangEnumBridge("计划参考值", "ReportValueFormulaTypeEnum_5", "tmc-fpm-business"), "fplantemamt");

    private MultiLangEnumBridge bridge = null;

    private String value;

    ReportValueFormulaTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // Loads the name through the bridge's loadKDString on every call, since the result is not
        // kept in a field.
        return bridge.loadKDString();
    }

    public static String getName(String value) {
        // Returns null for null before the loop; matching is case-sensitive, so "fpreamt" gives
        // the pre-occupied quota's name and "FPREAMT" gives null.
        if (value == null) {
            return null;
        }
        for (ReportValueFormulaTypeEnum se : ReportValueFormulaTypeEnum.values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }

    public static ReportValueFormulaTypeEnum get(String value) {
        // Follows the same rules as getName(String): "fexecutedamt" returns EXECUTED_QUOTA, and an
        // unknown code returns null.
        if (value == null) {
            return null;
        }
        for (ReportValueFormulaTypeEnum se : ReportValueFormulaTypeEnum.values()) {
            if (value.equals(se.getValue())) {
                return se;
            }
        }
        return null;
    }
}
