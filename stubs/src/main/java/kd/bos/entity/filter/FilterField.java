package kd.bos.entity.filter;

/**
 * Stand-in for the host platform's filterable field: its name within its entity (head or
 * entry; "currency.name" for a referenced value) and its full name from the head
 * ("entryentity.currency.name").
 */
public class FilterField {

    private final String fieldName;
    private final String fullFieldName;

    public FilterField(String fieldName, String fullFieldName) {
        this.fieldName = fieldName;
        this.fullFieldName = fullFieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    @Override
    public String toString() {
        return fullFieldName;
    }
}
