/*
 * Wraps another match service: it forwards the parameters, returns a failed result untouched, and
 * on success hands the result list to a subclass hook before returning the same result object.
 */
package kd.tmc.fpm.business.mvc.service.match.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.match.IControlMatchService;

public abstract class AbstractDecorationControlMatchService implements IControlMatchService {
    private IControlMatchService controlMatchService;
    protected ControlContext controlContext;

    public AbstractDecorationControlMatchService(IControlMatchService controlMatchService, ControlContext controlContext) {
        this.controlMatchService = controlMatchService;
        this.controlContext = controlContext;
    }

    public FpmOperateResult<List<MatchResult>> match(List<MatchParam> matchParamList) {
        FpmOperateResult<List<MatchResult>> match = this.controlMatchService.match(matchParamList);
        if (!match.isSuccess()) {
            return match;
        } else {
            List<MatchResult> matchResultList = (List) match.getData();
            // The hook works on the list held inside the result, so in-place changes such as
            // removals are what the caller sees.
            this.doProcessMatchResults(matchResultList);
            return match;
        }
    }

    protected abstract void doProcessMatchResults(List<MatchResult> matchResultList);
}
