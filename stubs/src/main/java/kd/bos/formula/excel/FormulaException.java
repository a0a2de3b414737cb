package kd.bos.formula.excel;

/**
 * Stand-in for the host platform's formula error: a formula that does not parse, names an
 * unknown variable or function, or fails while computing (such as a division by zero).
 */
public class FormulaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FormulaException(String message) {
        super(message);
    }
}
