/*
 * Lists the two import types of a plan report, each with a string code; getByCode returns the
 * matching constant, or null for an unknown or null code.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 计划编制表引入类型
 */
public enum ReportImportTypeEnum {
    // 引入当前报表
    IMPORT_SINGLE("single"),
    // 批量引入
    IMPORT_BATCH("batch");

    private final String code;

    ReportImportTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ReportImportTypeEnum getByCode(String code) {
        for (ReportImportTypeEnum typeEnum : values()) {
            if (typeEnum.getCode().equals(code)) {
                return typeEnum;
            }
        }
        return null;
    }
}
