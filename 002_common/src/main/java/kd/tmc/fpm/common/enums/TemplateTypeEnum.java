/*
 * Distinguishes fixed templates, coded "FIX", from detail templates, coded "DET", each with a
 * localized label; the static helpers turn a stored code into either the label or the constant.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum TemplateTypeEnum {

    FIXED(new MultiLangEnumBridge("固定模板", "TemplateTypeEnum_0", "tmc-fpm-common"), "FIX"),
    DETAIL(new MultiLangEnumBridge("明细模板", "TemplateTypeEnum_1", "tmc-fpm-common"), "DET");

    private MultiLangEnumBridge bridge = null;
    private String value;

    TemplateTypeEnum(MultiLangEnumBridge v, String value) {
        this.value = value;
        this.bridge = v;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Matching is exact and case sensitive, so "fix" returns null, as a null or unknown code does.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        }
        for (TemplateTypeEnum se : TemplateTypeEnum.values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }

    /**
     * Shares the lookup in getName but returns the constant; for example, "DET" yields DETAIL.
     */
    public static TemplateTypeEnum get(String value){
        if(value == null){
            return null;
        }
        for (TemplateTypeEnum se : TemplateTypeEnum.values()) {
            if (value.equals(se.getValue())) {
                return se;
            }
        }
        return null;
    }
}
