/*
 * Narrows one group of report data by the optional dimensions that are flagged to be skipped when
 * their value is empty. doMatch selects those match values and runs each through a single
 * DimMatch, then returns that DimMatch's result. The processIfNotMatch override receives the
 * DimMatch and one match value. It either hands off to the inherited handling, when data for that
 * dimension exists, or removes the dimension from the result's dimension filter so that matching
 * goes on without it.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchValue;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 可选维度值为空过滤,维度值为空，特殊处理,按照控制匹配的维度值是否为空匹配数据
 */
public class OptionEmptySkipDimControlMatch extends AbstractSingleGroupControlMatch {

    @Override
    protected GroupReportData doMatch(MatchInfo matchInfo, GroupReportData groupReportData) {

        // Only optional values with isSkipIfEmpty set are handled here; the values with
        // isNotSkipIfEmpty go to OtherNotSkipDimControlMatch.
        List<MatchValue> matchValueList = matchInfo.getOptionalDimMatchValues().stream().filter(MatchValue::isSkipIfEmpty).collect(Collectors.toList());
        // With no such values, the input group is returned as it is and no DimMatch is built.
        if (EmptyUtil.isEmpty(matchValueList)) {
            return groupReportData;
        }

        //维度匹配
        DimMatch dimMatch = new DimMatch(this, matchInfo, groupReportData);
        // All values pass through the same DimMatch, and its result is read only after the last
        // one.
        matchValueList.forEach(dimMatch::matchDim);
        GroupReportData result = dimMatch.getResult();
        return result;
    }

    @Override
    protected void processIfNotMatch(DimMatch dimMatch, MatchValue matchValue) {

        GroupReportData groupReportData = dimMatch.getGroupReportData();
        List<ReportData> reportDataList = groupReportData.getReportDataList();
        GroupReportData result = dimMatch.getResult();
        // The result is filled with the group's full report data only while it has none, so data
        // already set on it is kept; the optional report data list is always copied over from the
        // source group.
        if (EmptyUtil.isEmpty(result.getReportDataList())) {
            result.setReportDataList(reportDataList);
        }
        result.setOptionalReportDataList(groupReportData.getOptionalReportDataList());

        // For an unmatched value, each member of the dimension is tried in turn: the copied filter
        // gets this dimension's value replaced by the member id and is looked up in the index. The
        // first hit means data exists for some member, so the inherited handling runs and the
        // method stops. A matched value skips this loop and goes straight to the report check
        // below.
        if (!matchValue.isMatched()) {
            //非匹配成功，维度是否含有多层次
            Dimension dimension = matchValue.getDimension();
            List<DimMember> allDimMemberList = dimension.getAllDimMemberList();
            DimensionInfoBean copy = groupReportData.getDimensionInfoBean().copy();
            for (DimMember dimMember : allDimMemberList) {
                copy.replaceValueIfContains(dimension.getId(), dimMember.getId());
                QueryIndexInfo<Long, ReportData> queryIndexInfo = groupReportData.getQueryIndexInfo(dimMatch.getMatchInfo().getFundPlanSystem());
                ReportData one = queryIndexInfo.findOne(copy);
                if (EmptyUtil.isNoEmpty(one)) {
                    super.processIfNotMatch(dimMatch, matchValue);
                    return;
                }
            }
        }

        //含有维度值的情况，不跳过匹配
        Map<Long, List<ReportData>> reportDataGroupReportId = reportDataList.stream().collect(Collectors.groupingBy(ReportData::getReportId));
        for (Map.Entry<Long, List<ReportData>> entry : reportDataGroupReportId.entrySet()) {

            List<ReportData> dataList = entry.getValue();
            if (EmptyUtil.isEmpty(dataList)) {
                continue;
            }
            ReportData reportData = dataList.get(0);
            List<TemplateDim> dimList = reportData.getDimList();
            for (int i = 0; i < dimList.size(); i++) {
                if (Objects.equals(dimList.get(i).getDimensionId(), matchValue.getDimension().getId())) {
                    //匹配到可选维度值
                    Object val = reportData.getDimValList().get(i);
                    if (EmptyUtil.isNoEmpty(val)) {
                        super.processIfNotMatch(dimMatch, matchValue);
                        return;
                    }
                }
            }
        }
        //不含可选维度值的情况，走匹配时跳过维度
        result.getDimensionInfoBean().removeDimensionInfo(matchValue.getDimension().getId());
    }

    /**
     * 不匹配可选维度数据
     */
    private void addNotMatchOptionalDimReportData(DimMatch dimMatch, ReportData reportData) {
        GroupReportData result = dimMatch.getResult();
        GroupReportData groupReportData = dimMatch.getGroupReportData();
        if (Objects.isNull(result.getReportData()) && Objects.nonNull(groupReportData.getReportData())) {
            result.setReportData(groupReportData.getReportData());
        }

        result.addReportData(reportData);
    }
}
