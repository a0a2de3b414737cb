package kd.bos.entity;

/**
 * Stand-in for the host platform's base data entity type: a bill-like main entity whose "bill
 * number" is its number field, with number and name fields.
 */
public class BasedataEntityType extends BillEntityType {

    private static final long serialVersionUID = 1L;

    private String numberProperty = "number";
    private String nameProperty = "name";

    public BasedataEntityType() {
        setBillNo("number");
        setBillStatus("status");
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }
}
