/*
 * Pairs each match field's number ("Name", "Number") with a lowercase property name, which getProp
 * returns.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * @description 匹配字段
 */
public enum MatchPropType implements ITypeEnum {

    NAME("Name", "name"),

    NUMBER("Number", "number"),
    ;

    private String number;
    private String prop;

    MatchPropType(String number, String prop) {
        this.number = number;
        this.prop = prop;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public String getProp() {
        return prop;
    }

    public static MatchPropType getByNumber(String number) {
        for (MatchPropType type : MatchPropType.values()) {
            // Case-insensitive, so "name" and "NAME" both return NAME; an unknown number returns
            // null, and a null argument throws NullPointerException because equalsIgnoreCase is
            // called on it.
            if (number.equalsIgnoreCase(type.getNumber())) {
                return type;
            }
        }
        return null;
    }
}
