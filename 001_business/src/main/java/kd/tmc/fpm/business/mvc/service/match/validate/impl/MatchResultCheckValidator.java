/*
 * Runs the wrapped validators first, and only a successful result is passed to the subclass check.
 * A failure anywhere earlier stops the chain and is returned unchanged.
 */
package kd.tmc.fpm.business.mvc.service.match.validate.impl;

import kd.tmc.fpm.business.domain.model.control.ValidateResult;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;

public abstract class MatchResultCheckValidator extends AbstractMatchValidator {

    public MatchResultCheckValidator(ControlContext controlContext) {
        super(controlContext);
    }

    public MatchResultCheckValidator(AbstractMatchValidator abstractMatchValidator) {
        super(abstractMatchValidator);
    }

    @Override
    public ValidateResult validate(MatchResult matchResult) {
        ValidateResult validate = super.validate(matchResult);
        if (!validate.isSuccess()) {
            return validate;
        }
        return doContinueValidate(validate);
    }

    /**
     * Package-private and abstract, so implementations must live in this package. Both shown
     * subclasses record failures on the given result and return that same object.
     */
    abstract ValidateResult doContinueValidate(ValidateResult validateResult);
}
