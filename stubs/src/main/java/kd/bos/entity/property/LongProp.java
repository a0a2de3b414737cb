package kd.bos.entity.property;


/**
 * Stand-in for the host platform's whole number (long) field property.
 */
public class LongProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public LongProp() {
        this.propertyType = Long.class;
        this.defaultValue = 0L;
    }
}
