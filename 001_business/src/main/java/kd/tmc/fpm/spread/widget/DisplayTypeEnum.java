package kd.tmc.fpm.spread.widget;

/**
 * 单元格显示类型：正常、警告、错误、必录以及编码列。
 * 样式标记中占3位（序号+1），因此最多只能有7个类型。
 */
public enum DisplayTypeEnum {
    // 正常
    NORMAR,
    // 警告
    WARNING,
    // 错误
    ERROR,
    // 必录
    MUSTRECORD,
    // 编码
    NUMBER;

    /**
     * 根据序号获取对应枚举，越界时返回null
     * @param ordinal 序号
     * @return DisplayTypeEnum
     */
    public static DisplayTypeEnum getDisplayType(int ordinal) {
        // Lookup goes by declaration position, so reordering or inserting constants changes what a
        // stored ordinal maps to.
        for (DisplayTypeEnum value : values()) {
            if (value.ordinal() == ordinal) {
                return value;
            }
        }
        return null;
    }
}
