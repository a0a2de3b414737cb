/*
 * Filters failed "no data" match results out of the wrapped service's successful result list, in
 * place. Results are grouped by the system id of their match rule and then by unique key; for
 * occupy operations the control time of each system decides whether all such failures are dropped,
 * none are, or the per-key rule applies, while other operations always use the per-key rule.
 */
package kd.tmc.fpm.business.mvc.service.match.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.match.IControlMatchService;
import kd.tmc.fpm.business.utils.CommonUtils;

import org.apache.commons.collections.CollectionUtils;

public class DataNotFoundFilterControlMatchService extends AbstractDecorationControlMatchService {
    private static Log logger = LogFactory.getLog(DataNotFoundFilterControlMatchService.class);

    public DataNotFoundFilterControlMatchService(IControlMatchService controlMatchService, ControlContext controlContext) {
        super(controlMatchService, controlContext);
    }

    protected void doProcessMatchResults(List<MatchResult> matchResultList) {
        logger.info("匹配结果大小：{}，部分匹配结果：{}", matchResultList.size(), CommonUtils.getSubListForSize(matchResultList, 20));
        // Groups into system id, then unique key, then the results sharing that key; later
        // removals act on matchResultList directly, not on these groups.
        Map<Long, Map<String, List<MatchResult>>> systemMatchResultMap = matchResultList.stream().collect(Collectors.groupingBy((matchResult) ->
                matchResult.getMatchRule().getSystemId(), Collectors.mapping(Function.identity(), Collectors.groupingBy(MatchResult::getUniqueKey))));
        Iterator entryIterator = systemMatchResultMap.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<Long, Map<String, List<MatchResult>>> entry = (Map.Entry)entryIterator.next();
            if (this.controlContext.getPlanExecuteOpType().isOccupy()) {
                Long systemId = entry.getKey();
                ControlTime controlTime = this.controlContext.getControlTime(systemId);
                // A system without a control time keeps all of its results, failures included.
                if (Objects.isNull(controlTime)) {
                    continue;
                }

                // when skipping is allowed, every "no data" failure of this system is dropped
                if (controlTime.isAllowSkip()) {
                    List<MatchResult> failedList = entry.getValue().values().stream().flatMap(Collection::stream).filter((item) -> {
                        return !item.isSuccess();
                    }).filter((item) -> {
                        return item.getMatchException().getMatchErrorType().isMathNoData();
                    }).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(failedList)) {
                        // Skipping drops these failures whether or not the same key also had a
                        // success.
                        matchResultList.removeAll(failedList);
                    }
                    continue;
                }

                List<Long> reportTypeIds = controlTime.getControledReportTypeIds();
                // When the control time lists controlled report types, all of this system's
                // results are kept.
                if (EmptyUtil.isNoEmpty(reportTypeIds)) {
                    continue;
                }
            }

            // Reached for non-occupy operations, or for occupy ones whose control time neither
            // allows skipping nor lists report types.
            entry.getValue().forEach((k, v) -> {
                this.removeIfNeed(matchResultList, v);
            });
        }

        logger.info("处理后的匹配结果大小：{}，部分匹配结果：{}", matchResultList.size(), CommonUtils.getSubListForSize(matchResultList, 20));
    }

    // drops the "no data" failures of a group only when the group has at least one successful match
    private void removeIfNeed(List<MatchResult> matchResultList, List<MatchResult> waitCheckList) {
        // Example: a key with one success and two failures, one of them "no data", loses only that
        // one; a key with only failures keeps them all.
        List<MatchResult> waitDeleteList = new ArrayList(waitCheckList.size());
        boolean hasSuccess = false;
        Iterator matchResultIterator = waitCheckList.iterator();

        while(matchResultIterator.hasNext()) {
            MatchResult matchResult = (MatchResult)matchResultIterator.next();
            if (matchResult.isSuccess()) {
                hasSuccess = true;
            } else {
                MatchException matchException = matchResult.getMatchException();
                if (matchException.getMatchErrorType().isMathNoData()) {
                    waitDeleteList.add(matchResult);
                }
            }
        }

        if (hasSuccess) {
            // removeAll drops every element equal to a listed one, so the removal depends on how
            // MatchResult defines equals.
            matchResultList.removeAll(waitDeleteList);
        }

    }
}
