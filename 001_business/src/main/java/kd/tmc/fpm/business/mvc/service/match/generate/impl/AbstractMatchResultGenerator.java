/*
 * Entry point for result generation. An exception on the whole MatchResultInfo becomes a single
 * failed MatchResult that carries no report period. An empty group list gives an empty result
 * list, not a failure. Otherwise the groups are bucketed by report period id and handed to the
 * subclass's doGenerate.
 */
package kd.tmc.fpm.business.mvc.service.match.generate.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.business.mvc.service.match.generate.IMatchResultGenerator;

/**
 * 匹配结果生成器，生成 {@link MatchResult}
 */
public abstract class AbstractMatchResultGenerator implements IMatchResultGenerator {
    protected static final Log logger = LogFactory.getLog(AbstractMatchResultGenerator.class);

    @Override
    public List<MatchResult> generate(MatchInfo matchInfo, MatchResultInfo matchResultInfo) {
        // No groups are read on this path, which is why the failed result has no report period
        // set.
        if (matchResultInfo.hasException()) {
            MatchResult matchResult = new MatchResult();
            matchResult.setUniqueKey(matchInfo.getUniqueId());
            matchResult.setMatchRule(matchInfo.getMatchRule());
            matchResult.setBillBizInfo(matchInfo.getBillBizInfo());
            MatchException matchException = matchResultInfo.getMatchException();
            matchResult.setMatchException(matchException);
            return Collections.singletonList(matchResult);
        }

        List<GroupReportData> groupReportDataList = matchResultInfo.getGroupReportDataList();
        if (EmptyUtil.isEmpty(groupReportDataList)) {
            return Collections.emptyList();
        }
        // Collectors.groupingBy rejects a null key, so every group needs a report period id. No
        // ordering of periods in the map is promised.
        Map<Long, List<GroupReportData>> reportPeriodGroupReportDataMap = groupReportDataList.stream().collect(Collectors.groupingBy(GroupReportData::getReportPeriodId));
        return doGenerate(matchInfo, reportPeriodGroupReportDataMap);
    }

    /**
     * Package-private, so only generators in this package can implement the step.
     */
    abstract List<MatchResult> doGenerate(MatchInfo matchInfo, Map<Long, List<GroupReportData>> reportPeriodGroupReportDataMap);
}
