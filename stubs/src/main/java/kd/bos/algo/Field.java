package kd.bos.algo;

import java.io.Serializable;

/**
 * Stand-in for the host platform's data set column: a name and a type.
 */
public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType == null ? DataType.AnyType : dataType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    /** Whether the column may hold null (data set columns always may). */
    public boolean isNullable() {
        return true;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
