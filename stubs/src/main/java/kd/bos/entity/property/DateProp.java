package kd.bos.entity.property;

import java.util.Date;

/**
 * Stand-in for the host platform's date field property.
 */
public class DateProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public DateProp() {
        this.propertyType = Date.class;
        this.defaultValue = null;
    }
}
