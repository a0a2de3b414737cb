package kd.bos.entity.property;

import java.math.BigDecimal;

/**
 * Stand-in for the host platform's amount field property.
 */
public class AmountProp extends DecimalProp {

    private static final long serialVersionUID = 1L;

    public AmountProp() {
        this.propertyType = BigDecimal.class;
        this.defaultValue = BigDecimal.ZERO;
    }
}
