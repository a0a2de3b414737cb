/*
 * Decorator base for control match strategies: both methods forward to the wrapped strategy, so a
 * subclass can override one, call super and post-process the result.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.mvc.service.match.strategy.IControlMatchStrategy;

public abstract class AbstractControlMatchStrategy implements IControlMatchStrategy {

    /**
     * Wrapped strategy; both methods call it directly, so it must be non-null.
     */
    private IControlMatchStrategy controlMatchStrategy;

    public AbstractControlMatchStrategy(IControlMatchStrategy controlMatchStrategy) {
        this.controlMatchStrategy = controlMatchStrategy;
    }

    @Override
    public List<MatchInfo> getMatchInfoList(List<MatchParam> matchParamList) {
        return controlMatchStrategy.getMatchInfoList(matchParamList);
    }

    @Override
    public List<GroupReportData> getGroupReportDataList(List<MatchInfo> matchInfoList) {
        return controlMatchStrategy.getGroupReportDataList(matchInfoList);
    }
}
