/*
 * Defines two period marks stored as the numeric-string codes "1" and "2", each with a label.
 * getName resolves the label text and getValue returns the code.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 期初期末标志
 */
public enum  BeginOrEndMarkEnum {
    /**
     * 期初
     */
    BEGIN_PERIOD(new MultiLangEnumBridge("期初","BeginOrEndMarkEnum_0", "tmc-fpm-common"), "1"),
    /**
     * 期末
     */
    END_TERM(new MultiLangEnumBridge("期末","BeginOrEndMarkEnum_1", "tmc-fpm-common"), "2");


    private MultiLangEnumBridge name = null;

    private String value = null;

    private BeginOrEndMarkEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The code is a String, so compare it with equals; an Integer 1 never equals "1".
     */
    public String getValue() {
        return value;
    }
}
