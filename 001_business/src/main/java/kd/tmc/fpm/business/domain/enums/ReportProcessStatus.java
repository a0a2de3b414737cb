/*
 * Codes a report's processing status (saved, submitted or audited) as "A" to "C", with a
 * multilingual name for each. getNameByVal and getStatusByVal resolve a stored letter to that name
 * or to the constant.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum ReportProcessStatus {

    /**
     * 暂存
     */
    SAVE(new MultiLangEnumBridge("暂存", "ReportProcessStatus_0", "tmc-fpm-business"), "A"),

    /**
     * 已提交
     */
    SUBMIT(new MultiLangEnumBridge("已提交", "ReportProcessStatus_1", "tmc-fpm-business"), "B"),


    /**
     * 已审核
     */
    AUDIT(new MultiLangEnumBridge("已审核", "ReportProcessStatus_2", "tmc-fpm-business"), "C");


    private MultiLangEnumBridge name;
    private String value;

    public String getName() {
        // The name is loaded from the bridge through loadKDString on every call, since no result
        // is kept.
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }

    ReportProcessStatus(MultiLangEnumBridge name, String value) {
        this.value = value;
        this.name = name;
    }

    public static String getNameByVal(String value) {
        for (ReportProcessStatus reportProcessStatus : ReportProcessStatus.values()) {
            // Calls equals on the constant's value, so a null argument finds no match and returns
            // null; matching is case-sensitive, so "b" also finds nothing.
            if (reportProcessStatus.getValue().equals(value)) {
                return reportProcessStatus.getName();
            }
        }
        return null;
    }

    public static ReportProcessStatus getStatusByVal(String value) {
        // Same exact match as getNameByVal: "C" returns AUDIT.
        for (ReportProcessStatus reportProcessStatus : values()) {
            if (reportProcessStatus.getValue().equals(value)) {
                return reportProcessStatus;
            }
        }
        return null;
    }
}
