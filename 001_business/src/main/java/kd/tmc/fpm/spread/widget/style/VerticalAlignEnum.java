/*
 * Maps the three vertical alignments to the widget's numeric values, which CellStyleInfo.setVa
 * stores.
 */
package kd.tmc.fpm.spread.widget.style;

/**
 * 垂直对齐方式，value 为报表控件的对齐值（0 顶端、1 居中、2 底端）。
 * 样式标记中占2位（序号+1），因此最多只能有3个值。
 */
public enum VerticalAlignEnum {
    Top(0),
    Center(1),
    Bottom(2);

    private int value;

    VerticalAlignEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 根据序号获取对应枚举，越界时返回null
     */
    public static VerticalAlignEnum getVerticalAlign(int ordinal) {
        // Looks up by ordinal, which here equals getValue: 1 gives Center, and 3 or -1 gives null.
        for (VerticalAlignEnum value : values()) {
            if (value.ordinal() == ordinal) {
                return value;
            }
        }
        return null;
    }
}
