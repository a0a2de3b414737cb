package kd.bos.entity;

/**
 * Stand-in for the host platform's base data entity type: a bill-like main entity whose "bill
 * number" is its number field, with number and name fields.
 */
public class BasedataEntityType extends BillEntityType {

    private static final long serialVersionUID = 1L;

    private final String numberProperty = "number";
    private final String nameProperty = "name";

    public BasedataEntityType() {
        setBillNo("number");
        setBillStatus("status");
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }
}
