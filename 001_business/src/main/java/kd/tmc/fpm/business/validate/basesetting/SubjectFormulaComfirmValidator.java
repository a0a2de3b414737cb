/*
 * Adds the formula expression and expression description fields, each with its _tag companion, to
 * the fields the parent selects for the plan subject formula confirm operation.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * description: 计划科目公式确认校验
 *
 */
public class SubjectFormulaComfirmValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Extends the parent's list rather than replacing it, so the base fields stay loaded.
        List<String> selector = super.getSelector();
        selector.add("expression");
        selector.add("expression_tag");
        selector.add("expressiondesc");
        selector.add("expressiondesc_tag");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
    }
}
