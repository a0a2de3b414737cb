/*
 * Identifies where report data comes from (plan reporting, summary reporting or plan change), with
 * a multilingual label for each.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum ReportDataSourceType implements ITypeEnum {

    REPORT(new MultiLangEnumBridge("计划编报", "ReportDataSourceType_0", "tmc-fpm-business")),
    REPORT_SUM(new MultiLangEnumBridge("汇总编报", "ReportDataSourceType_1", "tmc-fpm-business")),

    REPORT_PLAN_CHANGE(new MultiLangEnumBridge("计划调整", "ReportDataSourceType_2", "tmc-fpm-business"));

    private final MultiLangEnumBridge value;

    ReportDataSourceType(MultiLangEnumBridge value) {
        this.value = value;
    }

    @Override
    public String getNumber() {
        // The number is whatever the bridge's toString returns, not a fixed code string.
        return value.toString();
    }
}
