/*
 * Parses the formula text once into a tree by recursive descent, with precedence from loosest to
 * tightest: or, and, not, one comparison, & joining, + and -, * / %, ^, then unary signs and
 * primaries. evaluate walks that tree, asking the resolver for each variable; DynamicObject values
 * become their primary key and other numbers become BigDecimal. The helpers number, text, truth
 * and compare coerce values loosely: null counts as zero, empty text or false, and compares equal
 * to empty text. Functions are matched by upper-cased name only at evaluation, so an unknown
 * function fails then, not at parse time.
 */
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's parsed formula. The stand-in's own small evaluator: numbers,
 * 'text' or "text", true/false/null, variables (names with dots, e.g. org.number), operators
 * + - * / % ^ &amp; (text join), comparisons = == != &lt;&gt; &lt; &gt; &lt;= &gt;=, logic and/or/not
 * (also AND OR NOT &amp;&amp; || !), parentheses and the functions IF, AND, OR, NOT, ABS, ROUND,
 * MAX, MIN, SUM, ISNULL. Numbers compute as BigDecimal; a division by zero, an unknown variable
 * or function raises FormulaException.
 */
public final class Expr {

    private final String text;
    private final Node root;

    private Expr(String text, Node root) {
        this.text = text;
        this.root = root;
    }

    public static Expr parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            throw new FormulaException("empty formula");
        }
        Parser p = new Parser(text);
        Node root = p.parseOr();
        p.skipSpaces();
        if (p.pos < p.src.length()) {
            throw new FormulaException("unexpected '" + p.src.substring(p.pos) + "' in formula " + text);
        }
        return new Expr(text, root);
    }

    public String getText() {
        return text;
    }

    /** The variable names, in order of first use. */
    public List<String> getVariables() {
        Set<String> names = new LinkedHashSet<>();
        root.collect(names);
        return new ArrayList<>(names);
    }

    /** Computes the formula; the resolver gives a variable's value and throws FormulaException if it has none. */
    public Object evaluate(Function<String, Object> resolver) {
        return root.eval(resolver);
    }

    @Override
    public String toString() {
        return text;
    }

    // ---------------------------------------------------------------- nodes

    private interface Node {
        Object eval(Function<String, Object> vars);

        default void collect(Set<String> names) {
        }
    }

    private static final class Literal implements Node {
        final Object value;

        Literal(Object value) {
            this.value = value;
        }

        @Override
        public Object eval(Function<String, Object> vars) {
            return value;
        }
    }

    private static final class Var implements Node {
        final String name;

        Var(String name) {
            this.name = name;
        }

        @Override
        public Object eval(Function<String, Object> vars) {
            return normalize(vars.apply(name));
        }

        @Override
        public void collect(Set<String> names) {
            names.add(name);
        }
    }

    private static final class Unary implements Node {
        final String op;
        final Node operand;

        Unary(String op, Node operand) {
            this.op = op;
            this.operand = operand;
        }

        @Override
        public Object eval(Function<String, Object> vars) {
            Object v = operand.eval(vars);
            if ("not".equals(op)) {
                return !truth(v);
            }
            BigDecimal n = number(v);
            return "-".equals(op) ? n.negate() : n;
        }

        @Override
        public void collect(Set<String> names) {
            operand.collect(names);
        }
    }

    private static final class Binary implements Node {
        final String op;
        final Node left;
        final Node right;

        Binary(String op, Node left, Node right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        public Object eval(Function<String, Object> vars) {
            if ("and".equals(op)) {
                return truth(left.eval(vars)) && truth(right.eval(vars));
            }
            if ("or".equals(op)) {
                return truth(left.eval(vars)) || truth(right.eval(vars));
            }
            Object a = left.eval(vars);
            Object b = right.eval(vars);
            switch (op) {
                case "&":
                    return text(a) + text(b);
                case "+":
                    if ((a instanceof String && !isNumeric(a)) || (b instanceof String && !isNumeric(b))) {
                        return text(a) + text(b);
                    }
                    return number(a).add(number(b));
                case "-":
                    return number(a).subtract(number(b));
                case "*":
                    return number(a).multiply(number(b));
                case "/": {
                    BigDecimal d = number(b);
                    if (d.signum() == 0) {
                        throw new FormulaException("#DIV/0!");
                    }
                    return number(a).divide(d, MathContext.DECIMAL128);
                }
                case "%": {
                    BigDecimal d = number(b);
                    if (d.signum() == 0) {
                        throw new FormulaException("#DIV/0!");
                    }
                    return number(a).remainder(d);
                }
                case "^":
                    return BigDecimal.valueOf(Math.pow(number(a).doubleValue(), number(b).doubleValue()));
                case "=":
                    return compare(a, b) == 0;
                case "!=":
                    return compare(a, b) != 0;
                case "<":
                    return compare(a, b) < 0;
                case ">":
                    return compare(a, b) > 0;
                case "<=":
                    return compare(a, b) <= 0;
                case ">=":
                    return compare(a, b) >= 0;
                default:
                    throw new FormulaException("unknown operator " + op);
            }
        }

        @Override
        public void collect(Set<String> names) {
            left.collect(names);
            right.collect(names);
        }
    }

    private static final class Call implements Node {
        final String name;
        final List<Node> args;

        Call(String name, List<Node> args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public Object eval(Function<String, Object> vars) {
            switch (name) {
                case "IF":
                case "IIF":
                    need(2);
                    if (truth(args.get(0).eval(vars))) {
                        return args.get(1).eval(vars);
                    }
                    return args.size() > 2 ? args.get(2).eval(vars) : Boolean.FALSE;
                case "AND":
                    for (Node n : args) {
                        if (!truth(n.eval(vars))) {
                            return false;
                        }
                    }
                    return true;
                case "OR":
                    for (Node n : args) {
                        if (truth(n.eval(vars))) {
                            return true;
                        }
                    }
                    return false;
                case "NOT":
                    need(1);
                    return !truth(args.get(0).eval(vars));
                case "ABS":
                    need(1);
                    return number(args.get(0).eval(vars)).abs();
                case "ROUND":
                    need(1);
                    int scale = args.size() > 1 ? number(args.get(1).eval(vars)).intValue() : 0;
                    return number(args.get(0).eval(vars)).setScale(scale, RoundingMode.HALF_UP);
                case "MAX":
                case "MIN":
                case "SUM": {
                    need(1);
                    BigDecimal acc = null;
                    for (Node n : args) {
                        BigDecimal v = number(n.eval(vars));
                        if (acc == null) {
                            acc = v;
                        } else if ("SUM".equals(name)) {
                            acc = acc.add(v);
                        } else if ("MAX".equals(name)) {
                            acc = acc.max(v);
                        } else {
                            acc = acc.min(v);
                        }
                    }
                    return acc;
                }
                case "ISNULL":
                    need(1);
                    Object v = args.get(0).eval(vars);
                    return v == null || v instanceof String && ((String) v).isEmpty();
                default:
                    throw new FormulaException("#NAME? unknown function " + name);
            }
        }

        private void need(int n) {
            if (args.size() < n) {
                throw new FormulaException(name + " needs " + n + " argument(s)");
            }
        }

        @Override
        public void collect(Set<String> names) {
            for (Node n : args) {
                n.collect(names);
            }
        }
    }

    // ---------------------------------------------------------------- values

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return normalize(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            if (v instanceof Double || v instanceof Float) {
                double d = ((Number) v).doubleValue();
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    throw new FormulaException("#NUM!");
                }
                return BigDecimal.valueOf(d);
            }
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Character) {
            return String.valueOf(v);
        }
        return v;
    }

    private static boolean isNumeric(Object v) {
        if (v instanceof BigDecimal) {
            return true;
        }
        if (v instanceof String) {
            try {
                new BigDecimal(((String) v).trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    private static BigDecimal number(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.isEmpty()) {
                return BigDecimal.ZERO;
            }
            try {
                return new BigDecimal(s);
            } catch (NumberFormatException e) {
                throw new FormulaException("#VALUE! not a number: " + v);
            }
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        throw new FormulaException("#VALUE! not a number: " + v);
    }

    private static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(v);
    }

    private static boolean truth(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() != 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return !s.isEmpty() && !"false".equalsIgnoreCase(s) && !"0".equals(s);
        }
        return true;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            if (a == null && b == null) {
                return 0;
            }
            Object other = a == null ? b : a;
            int sign = a == null ? -1 : 1;
            return other instanceof String && ((String) other).isEmpty() ? 0 : sign;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (isNumeric(a) && isNumeric(b)) {
            return number(a).compareTo(number(b));
        }
        return text(a).compareTo(text(b));
    }

    // ---------------------------------------------------------------- parser

    private static final class Parser {
        final String src;
        int pos;

        Parser(String src) {
            this.src = src;
        }

        void skipSpaces() {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
                pos++;
            }
        }

        boolean take(String token) {
            skipSpaces();
            if (src.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        /** Takes a word operator (and, or, not) in any case, when not part of a longer name. */
        boolean takeWord(String word) {
            skipSpaces();
            int end = pos + word.length();
            if (end <= src.length() && src.substring(pos, end).equalsIgnoreCase(word)
                    && (end == src.length() || !isNamePart(src.charAt(end)))) {
                pos = end;
                return true;
            }
            return false;
        }

        Node parseOr() {
            Node left = parseAnd();
            while (take("||") || takeWord("or")) {
                left = new Binary("or", left, parseAnd());
            }
            return left;
        }

        Node parseAnd() {
            Node left = parseNot();
            while (take("&&") || takeWord("and")) {
                left = new Binary("and", left, parseNot());
            }
            return left;
        }

        Node parseNot() {
            skipSpaces();
            if (src.startsWith("!", pos) && !src.startsWith("!=", pos)) {
                pos++;
                return new Unary("not", parseNot());
            }
            int save = pos;
            if (takeWord("not")) {
                skipSpaces();
                if (pos < src.length() && src.charAt(pos) == '(') {
                    pos = save;
                } else {
                    return new Unary("not", parseNot());
                }
            }
            return parseComparison();
        }

        Node parseComparison() {
            Node left = parseConcat();
            String[] ops = {"==", "!=", "<>", "<=", ">=", "=", "<", ">"};
            for (String op : ops) {
                if (take(op)) {
                    String norm = "==".equals(op) ? "=" : "<>".equals(op) ? "!=" : op;
                    return new Binary(norm, left, parseConcat());
                }
            }
            return left;
        }

        Node parseConcat() {
            Node left = parseAdditive();
            while (true) {
                skipSpaces();
                if (src.startsWith("&", pos) && !src.startsWith("&&", pos)) {
                    pos++;
                    left = new Binary("&", left, parseAdditive());
                } else {
                    return left;
                }
            }
        }

        Node parseAdditive() {
            Node left = parseTerm();
            while (true) {
                if (take("+")) {
                    left = new Binary("+", left, parseTerm());
                } else if (take("-")) {
                    left = new Binary("-", left, parseTerm());
                } else {
                    return left;
                }
            }
        }

        Node parseTerm() {
            Node left = parsePower();
            while (true) {
                if (take("*")) {
                    left = new Binary("*", left, parsePower());
                } else if (take("/")) {
                    left = new Binary("/", left, parsePower());
                } else if (take("%")) {
                    left = new Binary("%", left, parsePower());
                } else {
                    return left;
                }
            }
        }

        Node parsePower() {
            Node left = parseUnary();
            while (take("^")) {
                left = new Binary("^", left, parseUnary());
            }
            return left;
        }

        Node parseUnary() {
            if (take("-")) {
                return new Unary("-", parseUnary());
            }
            if (take("+")) {
                return new Unary("+", parseUnary());
            }
            return parsePrimary();
        }

        Node parsePrimary() {
            skipSpaces();
            if (pos >= src.length()) {
                throw new FormulaException("formula ends early: " + src);
            }
            char c = src.charAt(pos);
            if (c == '(') {
                pos++;
                Node inner = parseOr();
                if (!take(")")) {
                    throw new FormulaException("missing ')' in formula " + src);
                }
                return inner;
            }
            if (c == '\'' || c == '"') {
                int end = src.indexOf(c, pos + 1);
                if (end < 0) {
                    throw new FormulaException("unclosed text in formula " + src);
                }
                String s = src.substring(pos + 1, end);
                pos = end + 1;
                return new Literal(s);
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
                    pos++;
                }
                if (pos < src.length() && (src.charAt(pos) == 'E' || src.charAt(pos) == 'e')) {
                    int save = pos;
                    pos++;
                    if (pos < src.length() && (src.charAt(pos) == '+' || src.charAt(pos) == '-')) {
                        pos++;
                    }
                    if (pos < src.length() && Character.isDigit(src.charAt(pos))) {
                        while (pos < src.length() && Character.isDigit(src.charAt(pos))) {
                            pos++;
                        }
                    } else {
                        pos = save;
                    }
                }
                try {
                    return new Literal(new BigDecimal(src.substring(start, pos)));
                } catch (NumberFormatException e) {
                    throw new FormulaException("bad number in formula " + src);
                }
            }
            if (isNameStart(c)) {
                int start = pos;
                while (pos < src.length() && isNamePart(src.charAt(pos))) {
                    pos++;
                }
                String name = src.substring(start, pos);
                skipSpaces();
                if (pos < src.length() && src.charAt(pos) == '(') {
                    pos++;
                    List<Node> args = new ArrayList<>();
                    if (!take(")")) {
                        do {
                            args.add(parseOr());
                        } while (take(","));
                        if (!take(")")) {
                            throw new FormulaException("missing ')' after arguments of " + name);
                        }
                    }
                    return new Call(name.toUpperCase(Locale.ROOT), args);
                }
                switch (name.toLowerCase(Locale.ROOT)) {
                    case "true":
                        return new Literal(Boolean.TRUE);
                    case "false":
                        return new Literal(Boolean.FALSE);
                    case "null":
                        return new Literal(null);
                    default:
                        return new Var(name);
                }
            }
            throw new FormulaException("unexpected '" + c + "' in formula " + src);
        }

        static boolean isNameStart(char c) {
            return Character.isLetter(c) || c == '_' || c == '$';
        }

        static boolean isNamePart(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.';
        }
    }
}
