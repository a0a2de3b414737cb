/*
 * Wraps a match result and reads its exception once, at construction. The result counts as a
 * success when that exception is null and as failed when it is set, so isSuccess and isFailed
 * always give opposite answers.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.util.Objects;

import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;

public class ValidateResult {
    private MatchResult matchResult;

    public ValidateResult(MatchResult matchResult) {
        this.matchResult = matchResult;
        // matchResult must be non-null. The exception is copied here, so a later setMatchResult
        // does not refresh it.
        matchException = matchResult.getMatchException();
    }

    private MatchException matchException;


    public boolean isSuccess() {
        return Objects.isNull(matchException);
    }

    public MatchResult getMatchResult() {
        return this.matchResult;
    }

    public void setMatchResult(MatchResult matchResult) {
        this.matchResult = matchResult;
    }

    public MatchException getMatchException() {
        return this.matchException;
    }

    /**
     * Setting the exception directly flips isSuccess and isFailed, whatever the wrapped match
     * result holds.
     */
    public void setMatchException(MatchException matchException) {
        this.matchException = matchException;
    }

    public boolean isFailed(){
        return Objects.nonNull(matchException);
    }
}
