/*
 * Holds the keys of a custom enum form: its confirm button, and the code and display-name fields
 * of each entry row.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

/**
 * @Description 自定义枚举类相关属性
 */
public class CustomEnumProp extends TmcBaseDataProp {

    //按钮key
    public static final String BTN_OK = "btnok"; // 确定按钮key
    //分录字段
    public static final String ENTRY_CODE = "code"; // 分录key
    public static final String ENTRY_NAME = "name"; // 显示名称key

}
