package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's filter row: "field compareType values", with opening and
 * closing brackets and the logic ("and"/"or", also "0"/"1") joining it to the next row. The
 * stand-in's compare types are the operators =, !=, &lt;&gt;, &gt;, &gt;=, &lt;, &lt;=, in,
 * not in, like, not like, is null, is not null.
 */
public class SimpleFilterRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();
    private String leftBracket;
    private String rightBracket;
    private String logic;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    /** Whether the row joins the next one with "or". */
    public boolean isOr() {
        return logic != null && ("or".equalsIgnoreCase(logic.trim()) || "1".equals(logic.trim()));
    }

    /** The row's values. */
    public List<Object> values() {
        List<Object> out = new ArrayList<>();
        if (value != null) {
            for (FilterValue v : value) {
                if (v != null) {
                    out.add(v.getValue());
                }
            }
        }
        return out;
    }
}
