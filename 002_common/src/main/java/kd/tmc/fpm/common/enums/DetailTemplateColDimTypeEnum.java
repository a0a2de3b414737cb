/*
 * Types the columns of a detail template by a one-character numeric code and resolves a code back
 * to its constant.
 */
package kd.tmc.fpm.common.enums;

public enum  DetailTemplateColDimTypeEnum {

    //汇总 主明细 明细
    TOTAL("1"),

    MAIN("2"),

    DETAIL("3");

    private String value;

    private DetailTemplateColDimTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Returns the constant itself rather than a label; "2" gives MAIN, while null or any other
     * string, including "02", gives null.
     */
    public static DetailTemplateColDimTypeEnum get(String value) {
        if (value == null) {
            return null;
        }

        for (DetailTemplateColDimTypeEnum se : DetailTemplateColDimTypeEnum.values()) {
            if (value.equals(se.getValue())) {
                return se;
            }
        }
        return null;
    }
}
