package kd.bos.entity.botp;

import java.io.Serializable;

/**
 * Stand-in for the host platform's conversion rule formula: an expression text.
 */
public class CRFormula implements Serializable {

    private static final long serialVersionUID = 1L;

    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
