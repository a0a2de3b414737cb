/*
 * Single-group matcher that hands each group to a wrapped single-group matcher, while the list
 * loop, the skipping of exception groups and the abort handling come from the inherited
 * AbstractSingleGroupControlMatch code.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.Objects;

import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;

public abstract class AbstractSingleDecorationGroupControlMatch extends AbstractSingleGroupControlMatch {

    private AbstractSingleGroupControlMatch abstractSingleGroupControlMatch;

    public AbstractSingleDecorationGroupControlMatch(AbstractSingleGroupControlMatch abstractSingleGroupControlMatch) {
        this.abstractSingleGroupControlMatch = abstractSingleGroupControlMatch;
    }

    @Override
    protected GroupReportData doMatch(MatchInfo matchInfo, GroupReportData groupReportData) {
        if (Objects.nonNull(abstractSingleGroupControlMatch)) {
            return abstractSingleGroupControlMatch.doMatch(matchInfo, groupReportData);
        }
        // With no wrapped matcher there is nothing to delegate to, so any group without an
        // exception makes the whole call throw.
        throw new UnsupportedOperationException();
    }
}
