/*
 * Contract for adding one match info's dimension members into a shared dimension-value
 * accumulator.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy;

import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;

public interface IMatchMemberStrategy {

    void process(MatchInfo matchInfo, DimValueListInfo dimValueListInfo);
}
