package kd.bos.entity.property;


/**
 * Stand-in for the host platform's item class type (holds the entity name an item class field refers to) field property.
 */
public class ItemClassTypeProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public ItemClassTypeProp() {
        this.propertyType = String.class;
        this.defaultValue = "";
    }
}
