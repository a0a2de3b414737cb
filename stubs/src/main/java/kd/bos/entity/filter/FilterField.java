package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the host platform's filterable field: its name within its entity (head or
 * entry; "currency.name" for a referenced value), its full name from the head
 * ("entryentity.currency.name") and its property.
 */
public class FilterField {

    private final String fieldName;
    private final String fullFieldName;
    private final String entityKey;
    private final IDataEntityProperty fieldProp;

    public FilterField(String fieldName, String fullFieldName, String entityKey, IDataEntityProperty fieldProp) {
        this.fieldName = fieldName;
        this.fullFieldName = fullFieldName;
        this.entityKey = entityKey;
        this.fieldProp = fieldProp;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    @Override
    public String toString() {
        return fullFieldName;
    }
}
