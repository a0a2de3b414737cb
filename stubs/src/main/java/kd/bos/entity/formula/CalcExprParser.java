package kd.bos.entity.formula;

import java.util.List;

import kd.bos.formula.excel.Expr;

/**
 * Stand-in for the host platform's parser of calculation expressions: the variables (field
 * names, with dots for paths) an expression uses, functions and literals left out.
 */
public final class CalcExprParser {

    private CalcExprParser() {
    }

    public static String[] getExprVariables(String expression) {
        List<String> vars = Expr.parse(expression).getVariables();
        return vars.toArray(new String[0]);
    }
}
