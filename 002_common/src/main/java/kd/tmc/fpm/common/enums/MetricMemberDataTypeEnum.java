/*
 * Data types a metric member can hold, money or percent, with helpers that turn them into
 * ComboItem entries for a form dropdown. Each item takes the localized name as its caption and the
 * stored value as its key.
 */
package kd.tmc.fpm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 度量-成员属性-数据类型枚举。
 */
public enum MetricMemberDataTypeEnum {

    MONEY(new MultiLangEnumBridge("金额", "MetricMemberDataTypeEnum_0", "tmc-fpm-common"), "MONEY"),
    PERCENT(new MultiLangEnumBridge("百分比", "MetricMemberDataTypeEnum_1", "tmc-fpm-common"), "PERCENT");

    private final MultiLangEnumBridge name;

    private final String value;

    MetricMemberDataTypeEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }

    public static List<ComboItem> convertComboList() {
        MetricMemberDataTypeEnum[] values = MetricMemberDataTypeEnum.values();
        // The initial capacity of 8 only sizes the list. The list still holds exactly one item per
        // constant, in declaration order.
        List<ComboItem> result = new ArrayList<>(8);
        for (MetricMemberDataTypeEnum typeEnum : values) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(typeEnum.getName()));
            item.setValue(typeEnum.getValue());
            result.add(item);
        }
        return result;
    }

    /**
     * Builds one item the same way as the list method. A null argument throws NullPointerException
     * at getName.
     */
    public static ComboItem convertCombo(MetricMemberDataTypeEnum typeEnum) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(typeEnum.getName()));
            item.setValue(typeEnum.getValue());
        return item;
    }
}
