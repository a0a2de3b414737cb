/*
 * Holds one account member's settings inside a report template: how it is filled in, an optional
 * formula text, an optional child template, whether it is a leaf, and its nested child settings.
 * buildFormulaInfo turns the stored formula text into a Formula through FormulaHelper, with the
 * account member id as the left-hand side, so a parsed formula exists only when formula text is
 * present.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.helper.FormulaHelper;
import kd.tmc.fpm.business.spread.formula.Formula;

import org.apache.commons.lang3.StringUtils;

/**
 * 模板科目设置：科目的填报方式、公式与子模板
 */
public class TemplateAccountSetting implements Serializable {

    //主键id
    private Long id;

    //科目成员id
    private Long accountMemId;

    //计算公式，如 [科目id1]+[科目id2]-[科目id3]
    private String formula;

    //子模板id
    private Long childTemplateId;

    //填报方式
    private ReportInputType inputType;

    //是否叶子科目
    private boolean leaf;

    //下级科目设置，与平铺列表共用同一批对象
    private List<TemplateAccountSetting> children;

    /**
     * 根据科目公式构建公式对象，左值为本科目id，右值为公式中的各科目id。
     * Returns null when no formula is set, so the caller falls back to the account member's own
     * rule.
     */
    public Formula buildFormulaInfo() {
        // StringUtils.isBlank treats null, empty and whitespace-only text alike, so a formula of
        // only spaces also counts as no formula.
        if (StringUtils.isBlank(formula)) {
            return null;
        }
        // The member id is passed as text via String.valueOf. Parsing the formula text, including
        // any malformed text, is left entirely to FormulaHelper.
        return FormulaHelper.parseSubjectFormula(String.valueOf(accountMemId), formula);
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAccountMemId() {
        return accountMemId;
    }

    public void setAccountMemId(Long accountMemId) {
        this.accountMemId = accountMemId;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public Long getChildTemplateId() {
        return childTemplateId;
    }

    public void setChildTemplateId(Long childTemplateId) {
        this.childTemplateId = childTemplateId;
    }

    public ReportInputType getInputType() {
        return inputType;
    }

    public void setInputType(ReportInputType inputType) {
        this.inputType = inputType;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public List<TemplateAccountSetting> getChildren() {
        return children;
    }

    public void setChildren(List<TemplateAccountSetting> children) {
        this.children = children;
    }
}
