/*
 * Contract for turning the outcome of matching one MatchInfo, held in a MatchResultInfo, into a
 * list of MatchResult objects.
 */
package kd.tmc.fpm.business.mvc.service.match.generate;

import java.util.List;

import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;

public interface IMatchResultGenerator {

    /**
     * 生成控制点匹配结果
     */
    List<MatchResult> generate(MatchInfo matchInfo, MatchResultInfo matchResultInfo);

}
