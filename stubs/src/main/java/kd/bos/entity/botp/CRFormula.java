package kd.bos.entity.botp;

import java.io.Serializable;

/**
 * Stand-in for the host platform's conversion rule formula: an expression text with its
 * description.
 */
public class CRFormula implements Serializable {

    private static final long serialVersionUID = 1L;

    private String expression;
    private String exprTran;
    private String exprDesc;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
