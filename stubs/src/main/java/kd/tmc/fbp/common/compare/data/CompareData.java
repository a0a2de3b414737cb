package kd.tmc.fbp.common.compare.data;

import java.util.Map;

/**
 * Stand-in for the treasury base library's compared row: its values by field, and its id (the
 * "id" value).
 */
public class CompareData {

    private final Map<String, Object> values;

    public CompareData(Map<String, Object> values) {
        this.values = values;
    }

    public Object getId() {
        return values.get("id");
    }

    public Object getValue(String field) {
        return values.get(field);
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
