/*
 * Runs control matching for a batch of parameters: a strategy turns the parameters into match
 * infos and a pool of candidate group report data, each match info is passed through a chain of
 * registered matchers that narrow that pool, and a result generator turns each chain outcome into
 * match results. Matchers, strategy and generator are held as instance state and set through
 * fluent setters; the generator must be set before matching against a non-empty pool. An exception
 * escaping the strategy or chain is logged and returned as an error result for the whole batch
 * rather than thrown.
 */
package kd.tmc.fpm.business.mvc.service.match.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.business.mvc.service.match.IControlMatchService;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.IControlMatch;
import kd.tmc.fpm.business.mvc.service.match.generate.IMatchResultGenerator;
import kd.tmc.fpm.business.mvc.service.match.strategy.IControlMatchStrategy;
import kd.tmc.fpm.business.mvc.service.match.strategy.impl.DefaultControlMatchStrategy;

public abstract class AbstractControlMatchService implements IControlMatchService {
    protected static final Log logger = LogFactory.getLog(AbstractControlMatchService.class);
    /**
     * Registration order of the matchers, which is also their order in the chain.
     */
    private List<IControlMatch> controlMatchList;
    private IControlMatchStrategy controlMatchStrategy;
    private IMatchResultGenerator matchResultGenerator;

    public AbstractControlMatchService() {
        this(new DefaultControlMatchStrategy());
    }

    public AbstractControlMatchService(IControlMatchStrategy controlMatchStrategy) {
        this.controlMatchStrategy = controlMatchStrategy;
        this.controlMatchList = new ArrayList(8);
    }

    /**
     * Duplicates by equals are ignored, so registering the same matcher twice leaves one chain
     * node.
     */
    public AbstractControlMatchService addControlMatch(IControlMatch controlMatch) {
        if (!this.controlMatchList.contains(controlMatch)) {
            this.controlMatchList.add(controlMatch);
        }

        return this;
    }

    public AbstractControlMatchService setControlMatchStrategy(IControlMatchStrategy controlMatchStrategy) {
        this.controlMatchStrategy = controlMatchStrategy;
        return this;
    }

    public AbstractControlMatchService setMatchResultGenerator(IMatchResultGenerator matchResultGenerator) {
        this.matchResultGenerator = matchResultGenerator;
        return this;
    }

    public FpmOperateResult<List<MatchResult>> match(List<MatchParam> matchParamList) {
        if (EmptyUtil.isEmpty(matchParamList)) {
            // An empty or null parameter list short-circuits to a successful empty result without
            // touching the strategy.
            return FpmOperateResult.success(new ArrayList(1));
        } else {
            try {
                List<MatchInfo> matchInfoList = this.controlMatchStrategy.getMatchInfoList(matchParamList);
                List<GroupReportData> groupReportDataList = this.controlMatchStrategy.getGroupReportDataList(matchInfoList);
                return FpmOperateResult.success(this.doMatch(matchInfoList, groupReportDataList));
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    protected List<MatchResult> doMatch(List<MatchInfo> matchInfoList, List<GroupReportData> groupReportDataList) {
        // With no candidate data or no registered matchers there is nothing to narrow, so an empty
        // list is returned and the generator is not called.
        if (EmptyUtil.isEmpty(groupReportDataList)) {
            return Collections.emptyList();
        } else {
            // The chain is rebuilt on every call, so matchers added between calls take effect on
            // the next call.
            AbstractControlMatchService.ControlMatchChainNode controlMatchChain = this.getControlMatchChain();
            if (controlMatchChain == null) {
                return Collections.emptyList();
            } else {
                List<MatchResult> matchResultList = new ArrayList(matchInfoList.size());
                Iterator matchInfoIterator = matchInfoList.iterator();

                while (matchInfoIterator.hasNext()) {
                    MatchInfo matchInfo = (MatchInfo) matchInfoIterator.next();
                    MatchResultInfo matchResultInfo = controlMatchChain.match(matchInfo, groupReportDataList);
                    // Each match info starts from the full candidate pool; the results of all
                    // infos are appended in input order.
                    matchResultList.addAll(this.matchResultGenerator.generate(matchInfo, matchResultInfo));
                }

                return matchResultList;
            }
        }
    }

    // builds the chain from the last matcher backwards so the head is the first registered matcher
    protected AbstractControlMatchService.ControlMatchChainNode getControlMatchChain() {
        AbstractControlMatchService.ControlMatchChainNode controlMatchChainNode = null;

        // For matchers [A, B, C] the loop creates C, then B pointing at C, then A pointing at B,
        // and returns A.
        for (int i = this.controlMatchList.size() - 1; i >= 0; --i) {
            IControlMatch controlMatch = this.controlMatchList.get(i);
            controlMatchChainNode = new AbstractControlMatchService.ControlMatchChainNode(controlMatch, controlMatchChainNode);
        }

        return controlMatchChainNode;
    }

    public static class ControlMatchChainNode implements IControlMatch {
        private IControlMatch controlMatch;
        private AbstractControlMatchService.ControlMatchChainNode next;

        public ControlMatchChainNode(IControlMatch controlMatch) {
            this.controlMatch = controlMatch;
        }

        public ControlMatchChainNode(IControlMatch controlMatch, AbstractControlMatchService.ControlMatchChainNode next) {
            this.controlMatch = controlMatch;
            this.next = next;
        }

        public AbstractControlMatchService.ControlMatchChainNode addNext(IControlMatch controlMatch) {
            return this.addNext(new AbstractControlMatchService.ControlMatchChainNode(controlMatch));
        }

        /**
         * Replaces any existing successor and returns the new node, so calls can be chained to
         * append nodes in order.
         */
        public AbstractControlMatchService.ControlMatchChainNode addNext(AbstractControlMatchService.ControlMatchChainNode controlMatchChainNode) {
            this.next = controlMatchChainNode;
            return controlMatchChainNode;
        }

        public MatchResultInfo match(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {
            MatchResultInfo matchResultInfo = this.doMatch(matchInfo, groupReportDataList);
            // Stops at the first node that reports an exception or leaves no candidates; otherwise
            // the next node works only on the narrowed list, and the last node's result is
            // returned.
            if (matchResultInfo.hasException()) {
                return matchResultInfo;
            } else if (EmptyUtil.isEmpty(matchResultInfo.getGroupReportDataList())) {
                return matchResultInfo;
            } else {
                return Objects.nonNull(this.next) ? this.next.match(matchInfo, matchResultInfo.getGroupReportDataList()) : matchResultInfo;
            }
        }

        private MatchResultInfo doMatch(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {
            try {
                return this.controlMatch.match(matchInfo, groupReportDataList);
            } catch (MatchException e) {
                AbstractControlMatchService.logger.error(e.getErrorMsg(), e);
                return MatchResultInfo.error(e);
            }
        }
    }
}
