/*
 * Checks a match result and returns a ValidateResult that wraps it.
 */
package kd.tmc.fpm.business.mvc.service.match.validate;

import kd.tmc.fpm.business.domain.model.control.ValidateResult;
import kd.tmc.fpm.business.domain.model.match.MatchResult;

public interface IMatchValidator {

    ValidateResult validate(MatchResult matchResult);

}
