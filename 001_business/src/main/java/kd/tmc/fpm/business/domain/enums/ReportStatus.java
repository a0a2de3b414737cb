/*
 * Codes a report's publication status (not yet effective, effective, reporting or sent back) as
 * "A" to "D", with a multilingual name for each. getNameByVal and getByVal resolve a stored letter
 * to that name or to the constant.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum ReportStatus {

    DISABLE(new MultiLangEnumBridge("未生效/未上报", "ReportStatus_0", "tmc-fpm-business"), "A"),

    /**
     * 已生效
     */
    ENABLE(new MultiLangEnumBridge("已生效", "ReportStatus_1", "tmc-fpm-business"), "B"),

    /**
     * 上报中
     */
    REPORTING(new MultiLangEnumBridge("上报中", "ReportStatus_2", "tmc-fpm-business"), "C"),

    /**
     * 被打回
     */
    BEBACK(new MultiLangEnumBridge("被打回", "ReportStatus_3", "tmc-fpm-business"), "D");



    private MultiLangEnumBridge name;
    private String val;

    public String getName() {
        return name.loadKDString();
    }

    public String getVal() {
        return val;
    }

    ReportStatus(MultiLangEnumBridge name, String val) {
        this.name = name;
        this.val = val;
    }

    public static String getNameByVal(String val) {
        for (ReportStatus status : ReportStatus.values()) {
            // Equals is called on the constant's own value, so a null val returns null instead of
            // throwing, and lowercase "d" also returns null.
            if (status.getVal().equals(val)) {
                return status.getName();
            }
        }
        return null;
    }

    public static ReportStatus getByVal(String val) {
        for (ReportStatus status : ReportStatus.values()) {
            // Exact match: "D" returns BEBACK, and an unknown or null val returns null.
            if (status.getVal().equals(val)) {
                return status;
            }
        }
        return null;
    }
}
