/*
 * Adds every period member id of the match info under the period dimension, copied into a new list
 * so later changes to the id set do not reach the accumulator.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

import java.util.ArrayList;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.mvc.service.match.strategy.IMatchMemberStrategy;

public class PeriodMatchMemberStrategy implements IMatchMemberStrategy {
    @Override
    public void process(MatchInfo matchInfo, DimValueListInfo dimValueListInfo) {
        Dimension dimension = matchInfo.getDimensionByType(DimensionType.PERIOD);
        dimValueListInfo.addDimensionListValue(dimension, new ArrayList<>(matchInfo.getPeriodMemIds()));
    }
}
