package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's multi-language text. Holds one value per language code; the
 * current language is "zh_CN" unless the system property "fpm.lang" names another.
 */
public class LocaleString implements ILocaleString {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> values = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    private static String currentLang() {
        return System.getProperty("fpm.lang", "zh_CN");
    }

    @Override
    public String getLocaleValue() {
        String v = values.get(currentLang());
        if (v != null) {
            return v;
        }
        for (String other : values.values()) {
            if (other != null) {
                return other;
            }
        }
        return null;
    }

    private void setLocaleValue(String value) {
        values.put(currentLang(), value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && values.equals(((LocaleString) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
