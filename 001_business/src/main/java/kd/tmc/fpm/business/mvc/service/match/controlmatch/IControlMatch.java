/*
 * Contract for matching one bill's match information against grouped report data, either a single
 * group or a list of groups, giving one combined result.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch;

import java.util.Collections;
import java.util.List;

import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;

public interface IControlMatch {
    /**
     * Wraps the single group in an immutable one-element list, so implementations only need to
     * handle the list form.
     */
    default MatchResultInfo match(MatchInfo matchInfo, GroupReportData groupReportData) {
        return match(matchInfo, Collections.singletonList(groupReportData));
    }

    MatchResultInfo match(MatchInfo matchInfo, List<GroupReportData> groupReportDataList);


}
