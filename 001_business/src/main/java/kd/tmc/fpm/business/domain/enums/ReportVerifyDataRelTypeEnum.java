/*
 * Lists the five ways a verify rule compares the checking number with the checked number, each
 * keyed by its operator symbol.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 校验规则勾稽关系：校验数与被校验数的比较方式
 */
public enum ReportVerifyDataRelTypeEnum {
    // 等于
    EQUAL("="),
    // 大于
    GREATER_THAN(">"),
    // 大于等于
    GREATER_EQUAL(">="),
    // 小于
    LESS_THAN("<"),
    // 小于等于
    LESS_EQUAL("<=");

    private final String code;

    ReportVerifyDataRelTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The match is exact and case-sensitive: ">=" gives GREATER_EQUAL, while "=>" or " >=" gives
     * null.
     */
    public static ReportVerifyDataRelTypeEnum getByCode(String code) {
        for (ReportVerifyDataRelTypeEnum typeEnum : values()) {
            if (typeEnum.getCode().equals(code)) {
                return typeEnum;
            }
        }
        return null;
    }
}
