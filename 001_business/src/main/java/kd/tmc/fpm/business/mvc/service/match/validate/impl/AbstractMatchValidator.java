/*
 * Base of a chain of validators. A validator built from another one delegates validate to it and
 * shares its ControlContext. The innermost validator, built from a context, returns a new
 * ValidateResult that wraps the match result. Subclasses add their checks on top of that result.
 */
package kd.tmc.fpm.business.mvc.service.match.validate.impl;

import java.util.Objects;

import kd.tmc.fpm.business.domain.model.control.ValidateResult;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.match.validate.IMatchValidator;

public abstract class AbstractMatchValidator implements IMatchValidator {

    private AbstractMatchValidator abstractMatchValidator;

    protected ControlContext controlContext;

    public AbstractMatchValidator(AbstractMatchValidator abstractMatchValidator) {
        this.abstractMatchValidator = abstractMatchValidator;
        // The context comes from the wrapped validator, so the whole chain shares one
        // ControlContext; passing null throws NullPointerException.
        this.controlContext = abstractMatchValidator.controlContext;
    }

    public AbstractMatchValidator(ControlContext controlContext) {
        this.controlContext = controlContext;
    }

    @Override
    public ValidateResult validate(MatchResult matchResult) {
        if (Objects.nonNull(abstractMatchValidator)) {
            return abstractMatchValidator.validate(matchResult);
        }
        return new ValidateResult(matchResult);
    }
}
