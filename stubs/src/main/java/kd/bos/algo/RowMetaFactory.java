package kd.bos.algo;

/**
 * Stand-in for the host platform's row layout factory.
 */
public class RowMetaFactory {

    private RowMetaFactory() {
    }

    public static RowMeta createRowMeta(String[] fieldNames, DataType[] dataTypes) {
        Field[] fields = new Field[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            fields[i] = new Field(fieldNames[i], dataTypes == null || i >= dataTypes.length ? DataType.AnyType : dataTypes[i]);
        }
        return new RowMeta(fields);
    }
}
