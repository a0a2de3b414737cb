package kd.bos.entity.property;

import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * Stand-in for the host platform's multi-language text field property: the value is an
 * {@link OrmLocaleValue}; the column holds the text.
 */
public class MuliLangTextProp extends TextProp {

    private static final long serialVersionUID = 1L;

    public MuliLangTextProp() {
        this.propertyType = OrmLocaleValue.class;
        this.defaultValue = null;
    }
}
