package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * Stand-in for the host platform's simple property: a plain value (text, number, date, flag)
 * stored in one column. Values set are converted to the property type.
 */
public class DynamicSimpleProperty extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    protected Object defaultValue;
    protected boolean enableNull;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType);
        this.defaultValue = defaultValue;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    @Override
    protected Object convertValue(Object value) {
        return convert(value, propertyType);
    }

    /** Converts a value to the given type where that is plain (numbers, text, flags, dates). */
    public static Object convert(Object value, Class<?> type) {
        if (value == null || type == null || type == Object.class || type.isInstance(value)) {
            return value;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
            if (value == null || type.isInstance(value)) {
                return value;
            }
        }
        try {
            if (type == Long.class || type == long.class) {
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                String s = value.toString().trim();
                return s.isEmpty() ? 0L : Long.valueOf(new BigDecimal(s).longValueExact());
            }
            if (type == Integer.class || type == int.class) {
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                }
                if (value instanceof Boolean) {
                    return ((Boolean) value) ? 1 : 0;
                }
                String s = value.toString().trim();
                return s.isEmpty() ? 0 : new BigDecimal(s).intValue();
            }
            if (type == BigDecimal.class) {
                if (value instanceof BigDecimal) {
                    return value;
                }
                if (value instanceof Double || value instanceof Float) {
                    return BigDecimal.valueOf(((Number) value).doubleValue());
                }
                String s = value.toString().trim();
                return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
            }
            if (type == Boolean.class || type == boolean.class) {
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                String s = value.toString().trim();
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            }
            if (type == String.class) {
                if (value instanceof ILocaleString) {
                    return ((ILocaleString) value).getLocaleValue();
                }
                return value.toString();
            }
            if (ILocaleString.class.isAssignableFrom(type)) {
                return new OrmLocaleValue(value.toString());
            }
            if (Date.class.isAssignableFrom(type)) {
                if (value instanceof Date) {
                    return value;
                }
                if (value instanceof java.time.LocalDate) {
                    return java.sql.Date.valueOf((java.time.LocalDate) value);
                }
                if (value instanceof java.time.LocalDateTime) {
                    return java.sql.Timestamp.valueOf((java.time.LocalDateTime) value);
                }
                if (value instanceof Number) {
                    return new Date(((Number) value).longValue());
                }
            }
        } catch (RuntimeException e) {
            return value;
        }
        return value;
    }
}
