/*
 * Three ways an analysis metric is summed (plus, subtract or ignore), each with a code and a
 * localized name. convertAggType maps a sum-type name to an aggregation keyword.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

import org.apache.commons.lang3.StringUtils;

/**
 * 分析指标的汇总方式枚举。
 */
public enum MemberSumEnum {
	
    PLUS("PLUS", new MultiLangEnumBridge("加（+）", "MemberSumEnum_0", "tmc-fpm-common")), // 加
    SUB("SUB", new MultiLangEnumBridge("减（-）", "MemberSumEnum_1", "tmc-fpm-common")), // 减
    IGNORE("IGNORE", new MultiLangEnumBridge("忽略（~）", "MemberSumEnum_2", "tmc-fpm-common")); // 忽略

    private final String code;
	private final MultiLangEnumBridge name;

    MemberSumEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

	public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static String convertAggType(String sumType) {
        // valueOf needs the exact constant name. An unknown string throws IllegalArgumentException
        // and null throws NullPointerException, rather than either one returning an empty string.
        MemberSumEnum memberSumEnum = MemberSumEnum.valueOf(sumType);
        String aggType = StringUtils.EMPTY;
        switch (memberSumEnum) {
            case PLUS:
                aggType = "PLUS";
                break;
            // SUB becomes "SUBTRACT". IGNORE falls to the default case and yields an empty string,
            // so "IGNORE" gives "".
            case SUB:
                aggType = "SUBTRACT";
                break;
            default:
                break;
        }

        return aggType;
    }
}
