/*
 * Ties two source bill kinds to a form key string and a multi-language name. Both static lookups
 * scan the constants for a matching form key, so they always agree on which constant matches. One
 * returns the name and the other returns the constant itself.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum  SourceBillType {
    REPORT(new MultiLangEnumBridge("计划编制","SourceBillType_0","tmc-fpm-business"), "fpm_report_f7"),
    SUMPLAN(new MultiLangEnumBridge("汇总编制","SourceBillType_1","tmc-fpm-business"), "fpm_reportplansum_f7") ;
    private MultiLangEnumBridge name;
    private String value;
    public String getName(){ return name.loadKDString();}
    public String getValue(){
        return value;
    }

    SourceBillType(MultiLangEnumBridge name,  String value) {this.value = value; this.name = name; }
    /**
     * Returns null when no form key matches, including for null input, because equals on a
     * non-null key is false for null. For example, "fpm_reportplansum_f7" yields SUMPLAN's name.
     */
    public static String getNameByVal(String value) {
        SourceBillType[] values = SourceBillType.values();
        for (SourceBillType sourceBillType : values) {
            if(sourceBillType.getValue().equals(value)){return sourceBillType.getName();}
        }
        return null;
    }
    /**
     * Same match as getNameByVal but returns the constant.
     */
    public static SourceBillType getByVal(String value) {
        SourceBillType[] values = SourceBillType.values();
        for (SourceBillType sourceBillType : values) {
            if(sourceBillType.getValue().equals(value)){return sourceBillType;}
        }
        return null;
    }
}
