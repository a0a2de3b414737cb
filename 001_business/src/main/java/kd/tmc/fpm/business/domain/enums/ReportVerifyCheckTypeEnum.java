/*
 * Names the two kinds of report data verification check: across tables and within one table. Each
 * stored code equals the constant's name, and each constant carries a multi-language label.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum ReportVerifyCheckTypeEnum {
    BETWEEN_TABLE("BETWEEN_TABLE", new MultiLangEnumBridge("表间数据校验","ReportVerifyCheckTypeEnum_0","tmc-fpm-business")),
    IN_TABLE("IN_TABLE", new MultiLangEnumBridge("表内数据校验","ReportVerifyCheckTypeEnum_1","tmc-fpm-business"));

    private final String code;
    private final MultiLangEnumBridge value;

    ReportVerifyCheckTypeEnum(String code, MultiLangEnumBridge value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value.loadKDString();
    }

    /**
     * The match is exact and case-sensitive, so "in_table" or null returns null rather than
     * IN_TABLE.
     */
    public static ReportVerifyCheckTypeEnum getByCode(String code){
        for(ReportVerifyCheckTypeEnum typeEnum : values()){
            if(typeEnum.getCode().equals(code)){return typeEnum;}
        }
        return null;
    }

}
