/*
 * Turns formula text or lists of ids into Formula objects, each made of a left value named by an
 * id and a deque of operands and operator symbols in reading order. The string parsers follow one
 * pattern: split the text on + and -, collect the signs with a Matcher over the same text, then
 * put sign i after token i. The getFormula variants take spreadsheet-style text with SUM;
 * parseSubject and parseSubjectFormula handle account members and their formulas. generateFormula
 * builds a plain sum, and getMapByFormula maps each account id to its sign.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;

import org.apache.commons.collections.CollectionUtils;

public class FormulaHelper {

    private static final Log LOGGER = LogFactory.getLog(FormulaHelper.class);

    /**
     * @return Formula 计算公式
     * @Description 将excel公式 转化为 计算公式
     */
    public static Formula getFormula(String excelFormula, ReportData leftCalcVal) {
        Formula formula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(leftCalcVal.getId().toString());
        formula.setLeftVal(leftOperationVal);

        Deque<IFormulaOperator> operator = new LinkedList<>();
        //演算公式, 剥皮 SUM() 若行业公式需要该函数后续作为扩展
        excelFormula = excelFormula.replaceAll("SUM\\(", "\\(");
        //区分正负号
        String regEx = "[+\\-]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(excelFormula);
        // Pattern.split drops trailing empty tokens but keeps a leading one, so a formula that
        // starts with a sign yields an empty first token; the sign list holds one entry for each
        // separator found.
        String[] excelPostArr = p.split(excelFormula);
        List<String> symbolArr = new ArrayList<>(excelPostArr.length - 1);
        for(int count = 0; count < excelPostArr.length; count++) {
            if (m.find()) {
                symbolArr.add(m.group());
            }
        }

        // Example: "SUM(A+B)-C" becomes "(A+B)-C", which splits into "(A", "B)" and "C" with signs
        // "+" and "-", and yields left bracket, A, +, B, right bracket, -, C.
        for (int i = 0; i < excelPostArr.length; i++) {
            String excelPost = excelPostArr[i];
            //科目ID未替换警告处理
            if (excelPost.matches("^(\\[)[0-9]+(])$")) {
                LOGGER.warn("ReportService getFormula warn, 当前公式科目ID未替换为有效数据，科目ID:{}", excelPost);
                // The sign that follows a skipped token is skipped with it, so "A+[5]-B" yields A,
                // +, B.
                continue;
            }
            // A token adds at most one bracket symbol on each side however many parentheses it
            // holds, so "((A" yields a single left bracket.
            if (excelPost.contains("(")) {
                FormulaOperatorSymbol bracketLeft = new FormulaOperatorSymbol(FormulaSymbolEnum.BRACKET_LEFT);
                operator.add(bracketLeft);
            }
            String replaceId = excelPost.replaceAll("\\(", "").replaceAll("\\)", "");
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(replaceId);
            operator.add(rightVal);
            if (excelPost.contains(")")) {
                FormulaOperatorSymbol bracketRight = new FormulaOperatorSymbol(FormulaSymbolEnum.BRACKET_RIGHT);
                operator.add(bracketRight);
            }
            if (i < symbolArr.size()) {
                FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(symbolArr.get(i)));
                operator.add(addSymbol);
            }
        }
        formula.setOperator(operator);
        return formula;
    }

    /**
     * @Description 将excel公式 转化为 计算公式
     */
    public static Formula getFormula(List<String> excelFormulaList, ReportData leftCalcVal) {
        Formula formula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(leftCalcVal.getId().toString());
        formula.setLeftVal(leftOperationVal);

        Deque<IFormulaOperator> operator = new LinkedList<>();
        //演算公式, 剥皮 SUM(
        for(String excelFormula : excelFormulaList){
            //若行业公式需要该函数后续作为扩展
            excelFormula = excelFormula.replaceAll("SUM\\(", "");
            // Every closing parenthesis goes, but an opening one goes only when written as "SUM(",
            // so this variant produces no bracket symbols and any other "(" stays in the token
            // text.
            excelFormula = excelFormula.replaceAll("\\)", "");
            //区分正负号
            String regEx = "[+\\-]";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(excelFormula);
            String[] excelPostArr = p.split(excelFormula);
            List<String> symbolArr = new ArrayList<>(excelPostArr.length - 1);
            for(int count = 0; count < excelPostArr.length; count++) {
                if (m.find()) {
                    symbolArr.add(m.group());
                }
            }

            for (int i = 0; i < excelPostArr.length; i++) {
                String excelPost = excelPostArr[i];
                //科目ID未替换警告处理
                if (excelPost.matches("^(\\[)[0-9]+(])$")) {
                    LOGGER.warn("ReportService getFormula warn, 当前公式科目ID未替换为有效数据，科目ID:{}", excelPost);
                    continue;
                }
                FormulaOperationVal rightVal = new FormulaOperationVal();
                rightVal.setName(excelPost);
                operator.add(rightVal);
                if ( i < symbolArr.size()) {
                    FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(symbolArr.get(i)));
                    operator.add(addSymbol);
                }
            }

        }
        // Operands from successive strings are appended with no symbol between the last operand of
        // one and the first of the next, so ["A+B", "C"] yields A, +, B, C.
        formula.setOperator(operator);
        return formula;
    }

    /**
     * @param currentMember 科目成员
     * @return 将科目成员对象解析为公式对象
     */
    public static Formula parseSubject(AccountMember currentMember) {
        Formula resultFormula = new Formula();
        ReportInputType inputType = currentMember.getInputType();
        // Summary members sum every id returned by getAllChildMember, and formula members parse
        // their formula text; any other input type returns a Formula on which no setter was
        // called.
        if (ReportInputType.SUMMARY == inputType) {
            List<DimMember> allChildMember = currentMember.getAllChildMember();
            List<String> childMemberIds = allChildMember.stream().map(item -> item.getId().toString())
                    .collect(Collectors.toList());
            resultFormula = generateFormula(currentMember.getId().toString(), childMemberIds);
        } else if (ReportInputType.FORMULA == inputType) {
            resultFormula = parseSubjectFormula(currentMember.getId().toString(), currentMember.getFormula());
        }
        return resultFormula;
    }

    /**
     * @param leftVal 左值
     * @param formula 公式字符串
     * @return Formula
     * @Description 解析科目公式
     */
    public static Formula parseSubjectFormula(String leftVal, String formula) {
        Formula resultFormula =  new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(leftVal);
        resultFormula.setLeftVal(leftOperationVal);
        Deque<IFormulaOperator> operator = new LinkedList<>();
        // Parentheses are removed before splitting, with the signs inside a group that follows a
        // minus flipped.
        String targetFormulaStr = removeBrackets(formula);
        String regEx = "[+\\-]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(targetFormulaStr);
        // Example: "-([1]-[2])+[3]" becomes "-[1]+[2]+[3]" and splits into "", "[1]", "[2]",
        // "[3]", giving the operands "", 1, 2, 3 with the signs -, +, + between them.
        String[] accountIdArr = p.split(targetFormulaStr);
        List<String> symbolArr = new ArrayList<>(accountIdArr.length - 1);
        for(int count = 0; count < accountIdArr.length; count++) {
            if (m.find()) {
                symbolArr.add(m.group());
            }
        }
        for (int i = 0; i < accountIdArr.length; i++) {
            String accountId = accountIdArr[i];
            FormulaOperationVal rightVal = new FormulaOperationVal();
            // Only square brackets are stripped, so the operand name is the bare id.
            rightVal.setName(accountId.replace("[", "").replace("]", ""));
            operator.add(rightVal);
            if (i < symbolArr.size()) {
                FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(symbolArr.get(i)));
                operator.add(addSymbol);
            }
        }
        resultFormula.setOperator(operator);
        return resultFormula;
    }

    /**
     * Drops the parentheses and flips the signs inside a group that follows a minus, for example
     * [1]-([2]+[3]) gives [1]-[2]-[3].
     */
    public static String removeBrackets(String formula) {
        StringBuilder result = new StringBuilder(formula.length());
        // Each "(" pushes the negation in force outside its group and each ")" pops it back; an
        // unmatched ")" turns negation off.
        Deque<Boolean> negatedGroups = new ArrayDeque<>();
        boolean negated = false;
        char lastSymbol = '+';
        for (char c : formula.toCharArray()) {
            if (c == '(') {
                negatedGroups.push(negated);
                // A group is negated when its "(" follows a minus, and the flag toggles, so two
                // nested negated groups cancel. Resetting lastSymbol stops a directly nested "("
                // from applying the same minus twice.
                negated ^= lastSymbol == '-';
                lastSymbol = '+';
            } else if (c == ')') {
                negated = !negatedGroups.isEmpty() && negatedGroups.pop();
            } else if (c == '+' || c == '-') {
                lastSymbol = c;
                // The emitted sign is a minus exactly when the written sign and the group negation
                // differ: "[1]-([2]-([3]+[4]))" gives "[1]-[2]+[3]+[4]".
                result.append((c == '-') != negated ? '-' : '+');
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * @Description 获取目标表达式
     *
     * @param leftCalcVal 左侧值
     * @param dataValList 数据值列表
     * @return Formula
     */
    public static Formula getFormula(ReportData leftCalcVal, List<ReportData> dataValList) {
        // Sums the ids of dataValList, in list order, under the id of leftCalcVal.
        List<String> rightValList = dataValList.stream().map(ReportData::getId)
                .map(Object::toString).collect(Collectors.toList());
        return generateFormula(leftCalcVal.getId().toString(), rightValList);
    }

    /**
     * @Description 生成计算式
     *
     * @param leftVal 左侧值
     * @param rightValList 右侧值列表
     */
    public static Formula generateFormula(String leftVal, List<String> rightValList) {
        Formula formula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(leftVal);
        formula.setLeftVal(leftOperationVal);
        Deque<IFormulaOperator> operator = new LinkedList<>();
        for (String rightVal : rightValList) {
            // Null values are skipped and get no symbol, so ["1", null, "2"] yields 1, +, 2.
            if (rightVal == null ) {
                continue;
            }
            FormulaOperationVal rightFormula = new FormulaOperationVal();
            rightFormula.setName(rightVal);
            operator.add(rightFormula);

            FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
            operator.add(addSymbol);
        }
        // Each operand was followed by a plus, so the trailing one is removed; an empty or
        // all-null list leaves the deque empty.
        if (CollectionUtils.isNotEmpty(operator)) {
            operator.removeLast();
        }
        formula.setOperator(operator);
        return formula;
    }

    public static Map<String, FormulaSymbolEnum> getMapByFormula(String formula) {
        Map<String, FormulaSymbolEnum> formulaMap = new HashMap<>(8);
        // Parentheses are dropped without flipping signs, unlike removeBrackets, so
        // "[4]-([5]+[6])" maps 5 to the enum for - and 6 to the one for +.
        String targetFormulaStr = formula.replaceAll("\\(", "").replaceAll("\\)", "");
        String regEx = "[+\\-]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(targetFormulaStr);
        String[] accountIdArr = p.split(targetFormulaStr);

        // 序号对应符号
        Map<Integer, String> symbolMap = new HashMap<>(accountIdArr.length);
        int count = 1;
        symbolMap.put(count, FormulaSymbolEnum.PLUS.getSymbol());
        // Key k holds the k-th sign found, which is the sign before token k; token 0 has no key
        // and defaults to plus. The preset value for key 1 is overwritten whenever a first sign
        // exists.
        for (; count < accountIdArr.length; count++) {
            if (m.find()) {
                symbolMap.put(count, m.group());
            }
        }
        for (int i = 0; i < accountIdArr.length; i++) {
            String accountId = accountIdArr[i];
            String symbol = symbolMap.getOrDefault(i, FormulaSymbolEnum.PLUS.getSymbol());
            // A repeated id keeps the sign of its last occurrence.
            formulaMap.put(accountId.replace("[", "").replace("]", ""),
                    FormulaSymbolEnum.getBySymbol(symbol));
        }
        return formulaMap;
    }
}
