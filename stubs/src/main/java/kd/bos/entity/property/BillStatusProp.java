package kd.bos.entity.property;


/**
 * Stand-in for the host platform's bill status field property.
 */
public class BillStatusProp extends ComboProp {

    private static final long serialVersionUID = 1L;

    public BillStatusProp() {
        this.propertyType = String.class;
        this.defaultValue = "A";
    }
}
