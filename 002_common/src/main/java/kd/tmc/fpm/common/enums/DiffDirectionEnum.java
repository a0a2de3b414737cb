/*
 * Holds the two directions a difference can take, inflow and outflow, and finds the constant for a
 * direction string.
 */
package kd.tmc.fpm.common.enums;

/**
 * 差异方向
 *
 */
public enum DiffDirectionEnum {
    INFLOW("inflow"),
    OUTFLOW("outflow");

    private String direction;

    private DiffDirectionEnum(String direction) {
        this.direction = direction;
    }

    public String getDirection() {
        return this.direction;
    }

    /**
     * Compares each code with equals, so null or a differently cased input such as "Inflow"
     * returns null.
     */
    public static DiffDirectionEnum getDirection(String direction){
        DiffDirectionEnum[] values = DiffDirectionEnum.values();
        for (DiffDirectionEnum value : values) {
            if (value.getDirection().equals(direction)){
                return value;
            }
        }
        return null;
    }
}
