package kd.bos.entity.property;

/**
 * Stand-in for the host platform's text field property; its maximum length comes from the
 * metadata ("maxLength", default 255).
 */
public class TextProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private int maxLenth = 255;

    public TextProp() {
        this.propertyType = String.class;
        this.defaultValue = "";
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
