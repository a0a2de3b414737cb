/*
 * Maps a stored one-letter code ("A" or "B") to one of two effects of a report verification check,
 * and gives each effect a multi-language label. getByCode is the reverse lookup from a code to its
 * constant.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum ReportVerifyCheckEffectEnum {
	DISABLE("A", new MultiLangEnumBridge("禁止提交、上报","ReportVerifyCheckEffectEnum_0","tmc-fpm-business")),
	REPORT("B", new MultiLangEnumBridge("仅提示可上报","ReportVerifyCheckEffectEnum_1","tmc-fpm-business"));
    private final String code;
    private final MultiLangEnumBridge value;

    ReportVerifyCheckEffectEnum(String code, MultiLangEnumBridge value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value.toString();
    }

    /**
     * Scans the constants in declaration order with an exact match. An unknown code such as "C",
     * or null, matches nothing and yields null.
     */
    public static ReportVerifyCheckEffectEnum getByCode(String code){
        for(ReportVerifyCheckEffectEnum typeEnum : values()){
            if(typeEnum.getCode().equals(code)){return typeEnum;}
        }
        return null;
    }

}
