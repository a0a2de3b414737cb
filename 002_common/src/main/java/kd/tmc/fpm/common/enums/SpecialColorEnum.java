/*
 * Two hex background colors, one for approved cells and one for total columns.
 */
package kd.tmc.fpm.common.enums;

public enum SpecialColorEnum {
    APPROVED_COLOR("#EAF9FF"),
    TOTAL_COLUMN_COLOR("#FCE4D6");

    private String color;

    SpecialColorEnum(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    /**
     * Finds a constant by position: 0 gives APPROVED_COLOR, 1 gives TOTAL_COLUMN_COLOR and
     * anything else gives null. Reordering the constants changes the results.
     */
    public static SpecialColorEnum getSpecialColor(int ordinal) {
        for (SpecialColorEnum value : SpecialColorEnum.values()) {
            if (value.ordinal() == ordinal) {
                return value;
            }
        }
        return null;
    }
}
