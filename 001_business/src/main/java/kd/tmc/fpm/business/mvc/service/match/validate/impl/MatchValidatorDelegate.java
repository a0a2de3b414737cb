/*
 * Runs an IMatchValidator over each successful match of one prepared control run and collects the
 * matches that fail validation. The constructor captures the match outcome and creates the control
 * result. validate() either stops early on an empty or failed outcome, or walks the matches and
 * records each failed validation. Callers run validate() before reading getControlResult() and
 * getValidateResultList(). Validation failures go only into the list and leave the control result
 * marked successful.
 */
package kd.tmc.fpm.business.mvc.service.match.validate.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.ValidateResult;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.match.validate.IMatchValidator;
import kd.tmc.fpm.business.utils.CommonUtils;

public class MatchValidatorDelegate {

    private static final Log logger = LogFactory.getLog(MatchValidatorDelegate.class);

    private FpmOperateResult<List<MatchResult>> matchResultListResult;

    private ControlContext controlContext;

    private List<MatchResult> matchResultList;

    private IMatchValidator matchValidator;

    private FpmOperateResult<ControlResult> controlResultFpmOperateResult;

    /**
     * Gets one entry per match that succeeded but failed validation; nothing clears it, so a
     * second validate() call appends the same failures again.
     */
    private List<ValidateResult> validateResultList ;


    public MatchValidatorDelegate(ControlContext controlContext
                                            ,FpmOperateResult<List<MatchResult>> matchResultListResult) {
        // The default chain is a MatchResultDetailControlValidator wrapping a
        // MatchResultMatchRuleDimValidator, both built on the same context.
        this(controlContext, matchResultListResult, new MatchResultDetailControlValidator(
                new MatchResultMatchRuleDimValidator(controlContext)));
    }


    public MatchValidatorDelegate(ControlContext controlContext, FpmOperateResult<List<MatchResult>> matchResultListResult, IMatchValidator matchValidator) {
        this.matchResultListResult = matchResultListResult;
        this.matchValidator = matchValidator;
        // The data is read once here, so a later replacement of the data on the outcome object is
        // not seen by validate().
        matchResultList = matchResultListResult.getData();
        this.controlContext = controlContext;
        // Starts as success with an empty ControlResult; only the early exits in validate()
        // flip it to failed.
        controlResultFpmOperateResult = FpmOperateResult.success(new ControlResult());
        // Only the capacity depends on the match count, falling back to 1 when the data is null;
        // the list always starts empty.
        validateResultList = new ArrayList<>(Objects.isNull(matchResultList)?1: matchResultList.size());
    }


    public void validate() {

        // Three early exits run in order: no outcome object, a failed outcome, then an outcome
        // with no matches. Each one returns before any validator runs.
        if (EmptyUtil.isEmpty(matchResultListResult)) {
            controlResultFpmOperateResult.getData().setErrMsg("NO data matched");
            controlResultFpmOperateResult.setSuccess(false);
            return;
        }

        if (!matchResultListResult.isSuccess()) {
            // Repeated messages are dropped before joining, so messages [a, b, a] become "a;b".
            String errMsg = matchResultListResult.getMessageList().stream()
                    .distinct().collect(Collectors.joining(";"));
            logger.error(String.format("执行准备失败，【entityIds：%s】|【errMsg：%s】", CommonUtils.getSubListForSize(
                    controlContext.getControlExecuteParamList(), 3), errMsg));
            controlResultFpmOperateResult.setSuccess(false);
            controlResultFpmOperateResult.getData().setErrMsg(errMsg);
            return;
        }

        if (EmptyUtil.isEmpty(matchResultList)) {
            controlResultFpmOperateResult.getData().setErrMsg("NO data matched");
            controlResultFpmOperateResult.setSuccess(false);
            return;
        }

        for (MatchResult matchResult : matchResultList) {
            // The validator runs for every match, including failed ones, but its verdict is used
            // only when the match itself succeeded.
            ValidateResult validateResult = matchValidator.validate(matchResult);
            if (matchResult.isSuccess()) {
                if (!validateResult.isSuccess()) {
                    // This overwrites the match's own exception with the validation one. Example:
                    // with three matches where #1 passes, #2 matches but fails validation and #3
                    // failed matching, only #2 is changed and listed.
                    matchResult.setMatchException(validateResult.getMatchException());
                    validateResultList.add(validateResult);
                }
            }
        }
    }


    /**
     * This can still report success when validations failed, so read getValidateResultList for
     * those.
     */
    public FpmOperateResult<ControlResult> getControlResult() {
        return controlResultFpmOperateResult;
    }

    public List<ValidateResult> getValidateResultList() {
        return validateResultList;
    }
}
