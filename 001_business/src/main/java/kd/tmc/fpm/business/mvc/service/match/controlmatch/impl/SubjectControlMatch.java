/*
 * Narrows a group of report data to the rows for the match info's subject. The subject is added to
 * the dimension filter of a copy of the group, and the group's index is queried with that filter.
 * On hits the copy, holding those rows, is returned; otherwise the original group is marked with a
 * MatchException and returned.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 科目匹配规则
 */
public class SubjectControlMatch extends AbstractSingleGroupControlMatch {

    @Override
    protected GroupReportData doMatch(MatchInfo matchInfo, GroupReportData groupReportData) {

        FundPlanSystem fundPlanSystem = matchInfo.getFundPlanSystem();
        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // The index comes from the original group but is queried with the copy's filter.
        QueryIndexInfo<Long, ReportData> queryIndexInfo = groupReportData.getQueryIndexInfo(fundPlanSystem);

        GroupReportData copy = groupReportData.copy();
        DimensionInfoBean dimensionInfoBean = copy.getDimensionInfoBean();
        Long subjectId = matchInfo.getSubjectId();
        // The subject is added only to the copy's filter, and the copy is what is returned on
        // success.
        dimensionInfoBean.addDimensionInfo(subjectDim.getId(),subjectId);
        //科目匹配
        List<ReportData> list = queryIndexInfo.findList(dimensionInfoBean);
        if (EmptyUtil.isNoEmpty(list)) {
            copy.setReportDataList(list);
            return copy;
        }

        // With no rows, the exception goes on the input group rather than the copy, and that input
        // group is what the caller receives.
        MatchException matchException = new MatchException(matchInfo,subjectDim,true);
        groupReportData.setMatchException(matchException);
        return groupReportData;
    }
}
