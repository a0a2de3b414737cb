package kd.bos.dataentity.entity;

/**
 * Stand-in for the host platform's stored multi-language field value: the value a loaded entity
 * holds for a localized text field.
 */
public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
