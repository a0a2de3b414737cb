package kd.bos.entity.property;


/**
 * Stand-in for the host platform's yes/no (stored as '1'/'0') field property.
 */
public class BooleanProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public BooleanProp() {
        this.propertyType = Boolean.class;
        this.defaultValue = Boolean.FALSE;
    }
}
