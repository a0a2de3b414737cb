/*
 * Declares the batch matching entry point, which takes a list of match parameters and returns an
 * operation result holding a list of match results.
 */
package kd.tmc.fpm.business.mvc.service.match;

import java.util.List;

import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public interface IControlMatchService {
    FpmOperateResult<List<MatchResult>> match(List<MatchParam> matchParamList);
}
