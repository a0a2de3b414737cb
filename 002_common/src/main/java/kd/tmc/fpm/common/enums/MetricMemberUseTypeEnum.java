/*
 * Usage types of a metric (preparation, execution and control, statistical query, and deviation
 * analysis), each with a localized name and a stored value. The two static helpers turn constants
 * into ComboItem entries for form dropdowns, taking the caption from the localized name and the
 * value from the stored code. There is no reverse lookup.
 */
package kd.tmc.fpm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 度量-成员属性-度量使用类型枚举。
 */
public enum MetricMemberUseTypeEnum {

    AUTH(new MultiLangEnumBridge("编制", "MetricMemberUseTypeEnum_0", "tmc-fpm-common"), "AUTH"),
    EXECUTE(new MultiLangEnumBridge("执行与控制", "MetricMemberUseTypeEnum_1", "tmc-fpm-common"), "EXECUTE"),
    SELECT(new MultiLangEnumBridge("统计查询", "MetricMemberUseTypeEnum_2", "tmc-fpm-common"), "SELECT"),
    ANALYSE(new MultiLangEnumBridge("执行偏差分析", "MetricMemberUseTypeEnum_3", "tmc-fpm-common"), "ANALYSE");

    private final MultiLangEnumBridge name;

    private final String value;

    MetricMemberUseTypeEnum(MultiLangEnumBridge name, String value) {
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
        MetricMemberUseTypeEnum[] values = MetricMemberUseTypeEnum.values();
        // The list is sized to the number of constants, four, so it never grows, and items follow
        // declaration order.
        List<ComboItem> result = new ArrayList<>(values.length);
        for (MetricMemberUseTypeEnum typeEnum : values) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(typeEnum.getName()));
            item.setValue(typeEnum.getValue());
            result.add(item);
        }
        return result;
    }

    /**
     * Uses the same mapping as the list helper, for a single constant. Null input fails with
     * NullPointerException.
     */
    public static ComboItem convertCombo(MetricMemberUseTypeEnum typeEnum) {
        ComboItem item = new ComboItem();
        item.setCaption(new LocaleString(typeEnum.getName()));
        item.setValue(typeEnum.getValue());
        return item;
    }
}
