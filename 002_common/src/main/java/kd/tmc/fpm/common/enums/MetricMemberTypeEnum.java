/*
 * Member types of a metric, base measure or analysis indicator, with helpers that build ComboItem
 * entries and find a constant by its stored value. Items use the localized name as caption and the
 * value as key, so getEnumByCode can turn a selected combo value back into its constant.
 */
package kd.tmc.fpm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

import org.apache.commons.lang3.StringUtils;

/**
 * 度量-成员属性-成员类型枚举。
 */
public enum MetricMemberTypeEnum {

    BASE(new MultiLangEnumBridge("基础度量", "MetricMemberTypeEnum_0", "tmc-fpm-common"), "BASE"),
    ANALYSE(new MultiLangEnumBridge("分析指标", "MetricMemberTypeEnum_1", "tmc-fpm-common"), "ANALYSE");

    private final MultiLangEnumBridge name;

    private final String value;

    MetricMemberTypeEnum(MultiLangEnumBridge name, String value) {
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
        MetricMemberTypeEnum[] values = MetricMemberTypeEnum.values();
        // The capacity of 10 is only an initial size. The list holds one item per constant, in
        // declaration order.
        List<ComboItem> result = new ArrayList<>(10);
        for (MetricMemberTypeEnum typeEnum : values) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(typeEnum.getName()));
            item.setValue(typeEnum.getValue());
            result.add(item);
        }
        return result;
    }

    /**
     * A null argument throws NullPointerException when getName is called.
     */
    public static ComboItem convertCombo(MetricMemberTypeEnum typeEnum) {
        ComboItem item = new ComboItem();
        item.setCaption(new LocaleString(typeEnum.getName()));
        item.setValue(typeEnum.getValue());
        return item;
    }

    /**
     * Despite the parameter name, this matches against getValue, so "ANALYSE" gives ANALYSE.
     * Unknown or null input returns null.
     */
    public static MetricMemberTypeEnum getEnumByCode(String code) {
        MetricMemberTypeEnum[] memberTypeEnums = MetricMemberTypeEnum.values();
        for (MetricMemberTypeEnum metricMemberTypeEnum : memberTypeEnums) {
            if (StringUtils.equals(metricMemberTypeEnum.getValue(), code)) {
                return metricMemberTypeEnum;
            }
        }
        return null;
    }
}
