package kd.bos.entity.property;


/**
 * Stand-in for the host platform's drop-down (combo, value stored as text) field property.
 */
public class ComboProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public ComboProp() {
        this.propertyType = String.class;
        this.defaultValue = "";
    }
}
