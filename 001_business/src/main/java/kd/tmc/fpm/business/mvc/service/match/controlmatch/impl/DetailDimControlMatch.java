/*
 * Narrows a group's report rows by the bill's detail-dimension values. doMatch leaves the group
 * unchanged when there are no detail values, when the configured report organization differs from
 * the group's, or when the group is not detail-period data. Otherwise DetailDimValueMatch filters
 * the original rows into a copy. Each row is tested dimension by dimension through the matcher
 * chain from getDetailFieldMatchChain, where the first matcher that answers true decides. A row is
 * kept only if none of its required dimensions fails.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchValue;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.helper.StringHelper;

public class DetailDimControlMatch extends AbstractSingleGroupControlMatch {

    @Override
    protected GroupReportData doMatch(MatchInfo matchInfo, GroupReportData groupReportData) {
        List<MatchValue> detailDimMatchValues = matchInfo.getDetailDimMatchValues();
        // 没有明细维度的匹配值
        if (EmptyUtil.isEmpty(detailDimMatchValues)) {
            return groupReportData;
        }
        // 配置的编报组织与匹配到的编报组织不一致
        if (!Objects.equals(matchInfo.getReportOrgId(), groupReportData.getReportOrgId())) {
            return groupReportData;
        }
        // 非明细期间数据不需要匹配明细维度
        if (!groupReportData.isDetailPeriodData()) {
            return groupReportData;
        }

        List<ReportData> reportDataList = groupReportData.getReportDataList();

        // Rows are read from the original group, but the kept rows and any exception are written
        // to the copy, which is what the caller receives.
        GroupReportData copy = groupReportData.copy();
        DetailDimValueMatch detailDimValueMatch = new DetailDimValueMatch(copy, matchInfo);
        detailDimValueMatch.matchDetail(reportDataList);
        return copy;
    }

    static class DetailDimValueMatch {
        private GroupReportData groupReportData;
        private List<MatchValue> matchValueList;
        private MatchInfo matchInfo;
        private Map<Long, Dimension> dimensionMap;

        private DetailFieldMatch detailFieldMatch;

        public DetailDimValueMatch(GroupReportData groupReportData, MatchInfo matchInfo) {
            this.groupReportData = groupReportData;
            this.matchInfo = matchInfo;
            this.matchValueList = matchInfo.getDetailDimMatchValues();
            // Only dimensions of detail type go into the map, and its key set selects which values
            // are read from each row; when an id repeats, the first dimension is kept.
            this.dimensionMap = matchValueList.stream()
                    .map(MatchValue::getDimension)
                    .filter(dimension -> dimension.getDimType().isDetailDim())
                    .collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
            this.detailFieldMatch = getDetailFieldMatchChain();
        }

        /**
         * Keeps main-table rows as they are, and keeps a detail row only when each dimension it
         * carries either matches or is allowed to differ. The kept rows replace the group's list
         * if any detail row matched; otherwise the group gets an exception naming a dimension that
         * failed.
         */
        public void matchDetail(List<ReportData> reportDataList) {
            ReportData matchedRd  = null;
            // Holds one failing value per dimension id across all rows: an unmatched-value failure
            // overwrites an earlier entry, while a comparison failure uses putIfAbsent and keeps
            // it.
            Map<Long, MatchValue> notMatchedMap = new HashMap<>(16);
            List<ReportData> reportDataResult = new ArrayList<>(reportDataList.size());
            // When every row is a main-table row, or the list is empty, there is nothing to test
            // at detail level, so the list is set unchanged.
            if (reportDataList.stream().allMatch(ReportData::isMainTable)) {
                groupReportData.setReportDataList(reportDataList);
                return;
            }
            for (ReportData reportData : reportDataList) {
                if (reportData.isMainTable()) {
                    reportDataResult.add(reportData);
                    continue;
                }
                Map<Long, Object> targetDetailDimValueMap = DimensionInfoHelper.getDetailDimValueMap(reportData, dimensionMap.keySet(), false);
                List<MatchValue>  matchedMatchValueList = new ArrayList<>(matchValueList.size());
                // Starts as true, so a row whose dimensions are all absent or all allowed to
                // differ counts as matched.
                boolean matched = true;
                for (MatchValue matchValue : matchValueList) {
                    Long dimensionId = matchValue.getDimension().getId();
                    Object targetVal = targetDetailDimValueMap.get(dimensionId);

                    if (targetVal == null) {
                        // 若当前匹配明细行的行没有设置这个维度，则直接跳过
                        continue;
                    } else if (!matchValue.isMatched() && matchValue.isNotSkipIfEmpty())  {
                        // 匹配值为空，且维度不允许为空，则标记为未匹配上
                        matched = false;
                        notMatchedMap.put(dimensionId, matchValue);
                        break;
                    } else if (!detailFieldMatch.isMatch(matchValue, targetVal) || EmptyUtil.isEmpty(targetVal)) {
                        // 存在不相等的情况，直接退出。退出前的处理
                        if (matchValue.isNotSkipIfEmpty()) {
                            // 若维度不允许为空，且值不一致，则直接退出循环，选择下一行数据来进一步匹配
                            matched = false;
                            notMatchedMap.putIfAbsent(dimensionId, matchValue);
                            break;
                        }
                        // 若维度允许为空，则接着匹配下一个维度
                        continue;
                    }
                    // 记录匹配值
                    matchedMatchValueList.add(matchValue);
                }
                if (matched) {
                    reportDataResult.add(reportData);
                    // Only values that actually compared equal are attached to the group, and only
                    // for kept rows.
                    matchedMatchValueList.forEach(matchValue -> groupReportData.addDetailMatchValue(matchValue , reportData));
                    // Only whether matchedRd is null is used later: it signals that at least one
                    // detail row matched.
                    if (matchedRd == null) {
                        matchedRd = reportData;
                    }
                }
            }
            // 如果匹配到明细
            if (matchedRd != null) {
                groupReportData.setReportDataList(reportDataResult);
            } else {
                // 取第一个未匹配上的值，返回异常
                MatchValue matchValue = notMatchedMap.values().iterator().next();
                // This branch runs only when at least one detail row existed and none matched, and
                // each failing row records an entry, so the map is not empty. Because the map is a
                // HashMap, which dimension gets reported does not follow row order.
                String errorMsg = String.format(ResManager.loadKDString("业务单据【%1$s】体系【%2$s】使用业务取数规则【%3$s】匹配不到明细维度【%4$s】", "DetailDimControlMatch_0", "tmc-fpm-business"),
                        matchInfo.getBillBizInfo().getBillNo(),
                        matchInfo.getFundPlanSystem().getName(),
                        matchInfo.getMatchRule().getNumber(),
                        matchValue.getDimension().getName());
                MatchException matchException = new MatchException(errorMsg);
                groupReportData.setMatchException(matchException);
            }
        }
    }

    /**
     * Decides whether the bill's match value equals one row's value for the same dimension.
     */
    interface DetailFieldMatch {
        boolean isMatch(MatchValue matchValue, Object targetVal);
    }

    /**
     * Counts as equal when the two values are equal, or when the match value is a list that
     * contains the row value; for example, a list holding 101 and 102 matches a row value of 102.
     */
    static class BaseDataFieldMatch implements DetailFieldMatch {
        @Override
        public boolean isMatch(MatchValue matchValue, Object targetVal) {
            Object val = matchValue.getMatchValue();
            if (Objects.equals(val, targetVal)) {
                return true;
            }
            if (!(val instanceof List)) {
                return false;
            }
            List valList = (List) val;
            for (Object pk : valList) {
                if (Objects.equals(pk, targetVal)) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Applies only to amount members; values of different numeric types are compared by number, so
     * a Double 1.5 and a BigDecimal 1.50 match.
     */
    static class AmountFieldMatch implements DetailFieldMatch {
        @Override
        public boolean isMatch(MatchValue matchValue, Object targetVal) {
            if (matchValue.getDimension().getMemberType() != MemberType.AMOUNT) {
                return false;
            }
            Object val = matchValue.getMatchValue();
            if (Objects.isNull(val) || Objects.isNull(targetVal)) {
                return false;
            }

            if (Objects.equals(val, targetVal)) {
                return true;
            }
            // 不相等可能是类型不同，比如一个BigDecimal ,一个是double
            if (val instanceof BigDecimal && targetVal instanceof BigDecimal) {
                // compareTo ignores scale, so 2.0 and 2.00 match here even though equals would
                // not.
                return ((BigDecimal)val).compareTo((BigDecimal)targetVal) == 0;
            }
            BigDecimal bigDecimalVal = new BigDecimal(StringHelper.getStringValue(val));
            BigDecimal bigDecimalTargetVal = new BigDecimal(StringHelper.getStringValue(targetVal));
            return bigDecimalVal.compareTo(bigDecimalTargetVal) == 0;
        }
    }

    /**
     * Compares the text forms of both values. Because it is asked first in the chain, equal text
     * decides the match for a matched value whatever the member type. An unmatched bill value
     * never matches here.
     */
    static class StringFieldMatch implements DetailFieldMatch {
        @Override
        public boolean isMatch(MatchValue matchValue, Object targetVal) {
            if (Objects.isNull(targetVal)) {
                return true;
            }
            if (matchValue.isMatched()) {
                 return Objects.equals(StringHelper.getStringValue(matchValue.getMatchValue()), StringHelper.getStringValue(targetVal));
            }
            return false;
        }
    }

    /**
     * Applies only to date members; both sides are reduced to a yyyy-MM-dd string, so a Date with
     * a time of day matches a string for the same day.
     */
    static class DateFieldMatch implements DetailFieldMatch {
        private static final String format = "yyyy-MM-dd";

        @Override
        public boolean isMatch(MatchValue matchValue, Object targetVal) {
            if (matchValue.getDimension().getMemberType() != MemberType.DATE) {
                return false;
            }
            Object val = matchValue.getMatchValue();
            // 比较的统一用日期字符串形式比较
            String dateStringVal = getDateStringVal(val);
            String dateStringTargetVal = getDateStringVal(targetVal);
            return Objects.equals(dateStringVal, dateStringTargetVal);
        }

        private String getDateStringVal(Object val) {
            // Empty or unparsable input becomes an empty string, so two such values compare as
            // equal.
            if (EmptyUtil.isEmpty(val)) return "";
            if (val instanceof Date) {
                Date date = (Date) val;
                return DateUtils.formatString(date, format);
            }
            Date date = DateUtils.stringToDate(StringHelper.getStringValue(val), format);
            if (Objects.isNull(date)) return "";
            return DateUtils.formatString(date, format);
        }
    }

    /**
     * Singly linked list of matchers that answers true at the first node whose matcher does, and
     * false only when every node has declined.
     */
    static class DetailFieldMatchChainNode implements DetailFieldMatch {
        private DetailFieldMatch detailFieldMatch;
        private DetailFieldMatchChainNode next;
        public DetailFieldMatchChainNode(DetailFieldMatch detailFieldMatch) {
            this.detailFieldMatch = detailFieldMatch;
        }

        public DetailFieldMatchChainNode(DetailFieldMatch detailFieldMatch, DetailFieldMatchChainNode next) {
            this.detailFieldMatch = detailFieldMatch;
            this.next = next;
        }

        /**
         * Returns a new head that points to this node, so the last matcher added is the first one
         * asked.
         */
        public DetailFieldMatchChainNode addFirst(DetailFieldMatch detailFieldMatch) {
            return new DetailFieldMatchChainNode(detailFieldMatch, this);
        }

        @Override
        public boolean isMatch(MatchValue matchValue, Object targetVal) {
            boolean match = detailFieldMatch.isMatch(matchValue, targetVal);
            if (match) {
                return true;
            }
            if (Objects.nonNull(next)) {
                return next.isMatch(matchValue, targetVal);
            }
            return false;
        }
    }

    /**
     * Because addFirst prepends, the matchers are asked in the order String, BaseData, Date, then
     * Amount.
     */
    static DetailFieldMatch getDetailFieldMatchChain() {
        return new DetailFieldMatchChainNode(new AmountFieldMatch())
                .addFirst(new DateFieldMatch())
                .addFirst(new BaseDataFieldMatch())
                .addFirst(new StringFieldMatch());
    }

}
