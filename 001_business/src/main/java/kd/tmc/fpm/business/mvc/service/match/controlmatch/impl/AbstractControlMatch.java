/*
 * Base class for control matchers. match turns away a null or empty group list and passes every
 * other list to the subclass's doMatch. success and error are the two ways a subclass builds its
 * MatchResultInfo, and error also logs the exception's message with its stack trace before
 * wrapping it.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.IControlMatch;

public abstract class AbstractControlMatch implements IControlMatch {
    protected static final Log logger = LogFactory.getLog(AbstractControlMatch.class);

    @Override
    public MatchResultInfo match(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {
        // A null or empty list never reaches doMatch; the same list comes back wrapped as a
        // success, so subclasses can assume a non-empty list.
        if (EmptyUtil.isEmpty(groupReportDataList)) {
            return success(groupReportDataList);
        }
        return doMatch(matchInfo, groupReportDataList);
    }

    /**
     * Package-private, so only subclasses in this package can implement it.
     */
    abstract MatchResultInfo doMatch(MatchInfo matchInfo, List<GroupReportData> groupReportDataList);


    protected MatchResultInfo success(List<GroupReportData> groupReportDataList) {
        MatchResultInfo matchResultInfo = new MatchResultInfo(groupReportDataList);
        return matchResultInfo;
    }

    protected MatchResultInfo error(MatchException matchException) {
        logger.error(matchException.getErrorMsg(), matchException);
        return MatchResultInfo.error(matchException);
    }

}
