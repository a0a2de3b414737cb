package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Stand-in for the host platform's data set column types.
 */
public final class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
    public static final DataType DoubleType = new DataType("Double", Double.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new DataType("Date", Date.class);
    public static final DataType TimestampType = new DataType("Timestamp", java.sql.Timestamp.class);
    public static final DataType AnyType = new DataType("Any", Object.class);

    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /** The column type for values of a Java class. */
    public static DataType of(Class<?> javaType) {
        if (javaType == null) {
            return AnyType;
        }
        for (DataType t : new DataType[]{StringType, LongType, IntegerType, BigDecimalType, DoubleType, BooleanType, TimestampType, DateType}) {
            if (t.javaType.isAssignableFrom(javaType)) {
                return t;
            }
        }
        return AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
