package kd.bos.entity.property;

import java.util.Date;

/**
 * Stand-in for the host platform's date and time field property.
 */
public class DateTimeProp extends DateProp {

    private static final long serialVersionUID = 1L;

    public DateTimeProp() {
        this.propertyType = Date.class;
        this.defaultValue = null;
    }
}
