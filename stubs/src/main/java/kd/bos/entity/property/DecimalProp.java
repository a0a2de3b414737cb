package kd.bos.entity.property;

import java.math.BigDecimal;

/**
 * Stand-in for the host platform's decimal field property.
 */
public class DecimalProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public DecimalProp() {
        this.propertyType = BigDecimal.class;
        this.defaultValue = BigDecimal.ZERO;
    }
}
