/*
 * Serializable definition of a verification rule in a plan system. Besides its identity, check
 * type, tolerance and effect setting, it says which period types and templates it covers. It then
 * describes two sides, the checking data and the checked data, each with its own period type,
 * dimension values and value formula, and finally the relation type, expression, dimensions and
 * deviation of the check formula. It only holds values; nothing here parses or evaluates the
 * formula strings.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckTypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportVerifyDataRelTypeEnum;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * 校验规则
 */
public class ReportVerifyRule implements Serializable {
    /**
     * id
     */
    private Long id;

    /**
     * 预算方案ID
     */
    private Long systemId;

    /**
     * `编码`
     */
    private String number;
    /**
     * 名称
     */
    private String name;

    /**
     * 校验类型
     * 字典 配平校验，钩稽校验
     */
    private ReportVerifyCheckTypeEnum checkType;

    /**
     * 容差
     */
    private BigDecimal tolerance;

    /**
     * 是否模板特有
     */
    private boolean templateCheck;

    /**
     * 校验生效方式
     * 保存，提交，报出
     */
    private ReportVerifyCheckEffectEnum checkEffect;

    /**
     * 报表期间类型
     */
    private List<ReportPeriodType> periodTypeList;

    /**
     * 报表
     */
    private List<ReportTemplate> reportTemplateList;


    // 校验数据 同期间类型、组织由行列值类型区分
    /**
     * 数据期间类型
     */
    private ReportPeriodType checkReportPeriodType;

    /**
     * 数据维度值
     */
    private List<ReportVerifyRuleDimension> checkDimensionValue;

    /**
     * 数值表达式
     */
    private String valueFormulaValue;


    // 被校验数据
    /**
     * 被校验数据期间类型
     */
    private ReportPeriodType checkedReportPeriodType;

    /**
     * 被校验数据维度值
     */
    private List<ReportVerifyRuleDimension> checkedDimensionValue;

    /**
     * 被校验数值表达式
     */
    private String valuedFormulaValue;


    // 校验公式
    /**
     * 勾稽类型
     */
    private ReportVerifyDataRelTypeEnum formulaType;

    /**
     * 校验表达式
     */
    private String expression;

    /**
     * 维度
     */
    private List<ReportVerifyRuleDimension> dimensionList;

    /**
     * 补差
     */
    private Integer duringDeviation;

    /**
     * Boxed Long: null, not zero, for a rule that has not been given an id.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ReportVerifyCheckTypeEnum getCheckType() {
        return checkType;
    }

    public void setCheckType(ReportVerifyCheckTypeEnum checkType) {
        this.checkType = checkType;
    }

    /**
     * Null until set; BigDecimal.equals also compares scale, so 0.1 and 0.10 are not equal under
     * equals.
     */
    public BigDecimal getTolerance() {
        return tolerance;
    }

    public void setTolerance(BigDecimal tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * Primitive boolean, so a rule reads as not template-specific (false) until set.
     */
    public boolean isTemplateCheck() {
        return templateCheck;
    }

    public void setTemplateCheck(boolean templateCheck) {
        this.templateCheck = templateCheck;
    }

    public ReportVerifyCheckEffectEnum getCheckEffect() {
        return checkEffect;
    }

    public void setCheckEffect(ReportVerifyCheckEffectEnum checkEffect) {
        this.checkEffect = checkEffect;
    }

    /**
     * The list getters and setters pass the list reference through unchanged, so edits on either
     * side are shared; an unset list is null, not empty.
     */
    public List<ReportPeriodType> getPeriodTypeList() {
        return periodTypeList;
    }

    public void setPeriodTypeList(List<ReportPeriodType> periodTypeList) {
        this.periodTypeList = periodTypeList;
    }

    public List<ReportTemplate> getReportTemplateList() {
        return reportTemplateList;
    }

    public void setReportTemplateList(List<ReportTemplate> reportTemplateList) {
        this.reportTemplateList = reportTemplateList;
    }

    /**
     * Period type for the checking side; getCheckedReportPeriodType below is the checked side, and
     * the two names differ only by the letters "ed".
     */
    public ReportPeriodType getCheckReportPeriodType() {
        return checkReportPeriodType;
    }

    public void setCheckReportPeriodType(ReportPeriodType checkReportPeriodType) {
        this.checkReportPeriodType = checkReportPeriodType;
    }



    /**
     * Checking-side formula; getValuedFormulaValue is the checked-side formula and differs by one
     * letter, so pick the accessor by side.
     */
    public String getValueFormulaValue() {
        return valueFormulaValue;
    }

    public void setValueFormulaValue(String valueFormulaValue) {
        this.valueFormulaValue = valueFormulaValue;
    }

    public ReportPeriodType getCheckedReportPeriodType() {
        return checkedReportPeriodType;
    }

    public void setCheckedReportPeriodType(ReportPeriodType checkedReportPeriodType) {
        this.checkedReportPeriodType = checkedReportPeriodType;
    }

    /**
     * Checked-side counterpart of getValueFormulaValue.
     */
    public String getValuedFormulaValue() {
        return valuedFormulaValue;
    }

    public void setValuedFormulaValue(String valuedFormulaValue) {
        this.valuedFormulaValue = valuedFormulaValue;
    }

    public ReportVerifyDataRelTypeEnum getFormulaType() {
        return formulaType;
    }

    public void setFormulaType(ReportVerifyDataRelTypeEnum formulaType) {
        this.formulaType = formulaType;
    }

    /**
     * The expression is kept as a raw string; nothing in this class parses or validates it.
     */
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * Boxed Integer, null until set; unboxing it into an int without a null check throws
     * NullPointerException.
     */
    public Integer getDuringDeviation() {
        return duringDeviation;
    }

    public void setDuringDeviation(Integer duringDeviation) {
        this.duringDeviation = duringDeviation;
    }

    /**
     * Checking-side dimension values; getCheckedDimensionValue holds the checked side and
     * getDimensionList holds the check formula's dimensions.
     */
    public List<ReportVerifyRuleDimension> getCheckDimensionValue() {
        return checkDimensionValue;
    }

    public void setCheckDimensionValue(List<ReportVerifyRuleDimension> checkDimensionValue) {
        this.checkDimensionValue = checkDimensionValue;
    }

    public List<ReportVerifyRuleDimension> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<ReportVerifyRuleDimension> dimensionList) {
        this.dimensionList = dimensionList;
    }

    public List<ReportVerifyRuleDimension> getCheckedDimensionValue() {
        return checkedDimensionValue;
    }

    public void setCheckedDimensionValue(List<ReportVerifyRuleDimension> checkedDimensionValue) {
        this.checkedDimensionValue = checkedDimensionValue;
    }
}
