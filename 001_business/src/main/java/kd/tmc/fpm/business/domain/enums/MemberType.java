/*
 * Enumerates the kinds of member a dimension field can hold, each with a lowercase string number;
 * unlike its neighbours, this enum does not implement ITypeEnum.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * @description 成员类型
 */
public enum MemberType {
    /**
     * 维度
     */
    DIM_MEMBER("dim_member"),
    /**
     * 基础资料
     */
    BASE_DATA("basedata"),
    /**
     * 文本
     */
    TEXT("text"),

    /**
     * 日期
     */
    DATE("date"),

    /**
     * 金额
     */
    AMOUNT("amount"),

    /**
     * 枚举
     */
    ENUM("enum"),

    /**
     * 多选基础资料
     */
    MUTI_BASE_DATA("mutibasedata");

    private String number;

    MemberType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static MemberType getDimsionByNumber(String number) {
        for (MemberType mt : MemberType.values()) {
            // Case-insensitive lookup: "MutiBaseData" returns MUTI_BASE_DATA, an unmatched number
            // returns null, and a null argument throws NullPointerException.
            if (number.equalsIgnoreCase(mt.getNumber())) {
                return mt;
            }
        }
        return null;
    }
}
