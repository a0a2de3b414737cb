/*
 * Places a dimension on the page, row or column axis, with lowercase codes.
 */
package kd.tmc.fpm.business.domain.enums;

public enum DimLocation {
    PAGE("page"),
    ROW("row"),
    COL("col");

    private String number;

    DimLocation(String number) {
        this.number = number;
    }

    public String getNumber() {
        return this.number;
    }

    /**
     * Case-insensitive; null for an unknown code, NullPointerException for a null one.
     */
    public static DimLocation getByNumber(String number) {
        for (DimLocation mt : DimLocation.values()) {
            if (number.equalsIgnoreCase(mt.getNumber())) {
                return mt;
            }
        }
        return null;
    }

}
