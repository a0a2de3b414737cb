/*
 * Maps the three horizontal alignments to the widget's numeric values, which CellStyleInfo.setHa
 * stores.
 */
package kd.tmc.fpm.spread.widget.style;

/**
 * 水平对齐方式，value 为报表控件的对齐值（0 左、1 居中、2 右）。
 * 样式标记中占2位（序号+1），因此最多只能有3个值。
 */
public enum HorizontalAlignEnum {
    LEFT(0),
    Center(1),
    RIGHT(2);

    private int value;

    HorizontalAlignEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 根据序号获取对应枚举，越界时返回null
     */
    public static HorizontalAlignEnum getHorizontalAlign(int ordinal) {
        // Matches on the ordinal, not getValue, although both are equal here. 2 gives RIGHT, while
        // 3 or -1 gives null.
        for (HorizontalAlignEnum value : values()) {
            if (value.ordinal() == ordinal) {
                return value;
            }
        }
        return null;
    }
}
