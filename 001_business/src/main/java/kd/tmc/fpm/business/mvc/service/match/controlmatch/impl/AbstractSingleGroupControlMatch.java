/*
 * Matches groups one at a time. The list-level doMatch runs the subclass's single-group doMatch
 * for each group and stops at the first aborted result. DimMatch is the helper for one group: it
 * keeps a copy of the group as its result, and each matchDim call adds one dimension value to that
 * copy's query condition and narrows its report data. When a value finds nothing, it calls
 * processIfNotMatch on the owning matcher.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;
import kd.tmc.fpm.business.domain.model.match.MatchValue;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public abstract class AbstractSingleGroupControlMatch extends AbstractControlMatch {
    @Override
    MatchResultInfo doMatch(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {
        List<GroupReportData> groupReportDataResultList = new ArrayList<>(groupReportDataList.size());
        for (GroupReportData groupReportData : groupReportDataList) {
            // 异常的就不用参与匹配了
            if (groupReportData.hasException()) {
                groupReportDataResultList.add(groupReportData);
                continue;
            }
            GroupReportData groupReportDataResult = doMatch(matchInfo, groupReportData);
            // An aborted group ends the whole call at once: groups already processed and groups
            // not yet reached are dropped, and the result carries only the abort exception.
            if (groupReportDataResult.isAbort()) {
                return error(groupReportDataResult.getMatchException());
            }
            groupReportDataResultList.add(groupReportDataResult);
        }

        return success(groupReportDataResultList);
    }

    protected abstract GroupReportData doMatch(MatchInfo matchInfo, GroupReportData groupReportData);

    /**
     * Records a failed dimension on the DimMatch's result and removes that dimension's id from the
     * result's query condition, which undoes any value matchDim has just added for it. The method
     * is protected and is reached through the DimMatch back-reference, so an override changes both
     * failure paths of matchDim.
     */
    protected void processIfNotMatch(DimMatch dimMatch, MatchValue matchValue) {
        MatchException matchException = new MatchException(dimMatch.matchInfo, matchValue.getDimension(), true);

        // 未匹配到值时，移除该维度的查找条件并记录异常
        GroupReportData result = dimMatch.getResult();
        DimensionInfoBean dimensionInfoBean = result.getDimensionInfoBean();
        dimensionInfoBean.removeDimensionInfo(matchValue.getDimension().getId());

        logger.error("异常信息：{}，匹配到的值：{}，业务规则是否匹配：{}", matchException.getErrorMsg(), matchValue.getMatchValue(), matchValue.isMatched(), matchException);
        result.setMatchException(matchException);
    }

    public static class DimMatch {
        private MatchInfo matchInfo;
        private GroupReportData groupReportData;
        private GroupReportData result;
        private AbstractSingleGroupControlMatch abstractSingleGroupControlMatch;

        public DimMatch(AbstractSingleGroupControlMatch abstractSingleGroupControlMatch, MatchInfo matchInfo, GroupReportData groupReportData) {
            this.abstractSingleGroupControlMatch = abstractSingleGroupControlMatch;
            this.matchInfo = matchInfo;
            this.groupReportData = groupReportData;
            // matchDim only ever changes this copy; the original group is used only to read the
            // query index.
            this.result = groupReportData.copy();
        }

        public GroupReportData getResult() {
            return result;
        }

        public GroupReportData getGroupReportData() {
            return groupReportData;
        }

        public MatchInfo getMatchInfo() {
            return matchInfo;
        }

        /**
         * Every path returns the same result object. A failure shows up as the exception set on
         * that object, not in the return value. Because the condition builds up across calls, a
         * call for dimension B after a call for dimension A searches with both values.
         */
        public GroupReportData matchDim(MatchValue matchValue) {
            Dimension dimension = matchValue.getDimension();

            // 匹配的维度是明细维度
            if (dimension.getDimType().isDetailDim()) {
                return result;
            }

            // 若未匹配到值
            if (!matchValue.isMatched()) {
                abstractSingleGroupControlMatch.processIfNotMatch(this, matchValue);
                return result;
            }

            // The index is read from the original group, not from the result copy.
            QueryIndexInfo<Long, ReportData> queryIndexInfo = groupReportData.getQueryIndexInfo(matchInfo.getFundPlanSystem());

            // 获取当前查找条件，并在其基础上追加当前维度值
            DimensionInfoBean dimensionInfoBean = result.getDimensionInfoBean();
            dimensionInfoBean.addDimensionInfo(dimension.getId(), matchValue.getMatchValue());
            List<ReportData> list = queryIndexInfo.findList(dimensionInfoBean);

            if (EmptyUtil.isNoEmpty(list)) {
                result.setReportDataList(list);

                // 匹配到的维度是币别
                if (matchValue.getDimension().getDimType().isCurrencyDim() && !result.isSumData()) {
                    // The found list also becomes the optional list, but only for a currency
                    // dimension on data that is not sum data.
                    result.setOptionalReportDataList(list);
                }
                return result;
            }

            // An empty search is handled like an unmatched value, which also removes the condition
            // just added for this dimension.
            abstractSingleGroupControlMatch.processIfNotMatch(this, matchValue);

            return result;
        }
    }
}
