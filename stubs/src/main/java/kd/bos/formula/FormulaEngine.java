package kd.bos.formula;

import java.util.Map;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;

/**
 * Stand-in for the host platform's formula engine: parses an Excel-style formula and computes it
 * with the given variable values (see Expr for what the stand-in's evaluator understands).
 */
public final class FormulaEngine {

    private FormulaEngine() {
    }

    public static Expr parseFormula(String formula) {
        return Expr.parse(formula);
    }

    public static Object execExcelFormula(Expr expr, Map<String, Object> variables) {
        return expr.evaluate(name -> {
            if (!variables.containsKey(name)) {
                throw new FormulaException("#NAME? unknown variable " + name);
            }
            return variables.get(name);
        });
    }
}
