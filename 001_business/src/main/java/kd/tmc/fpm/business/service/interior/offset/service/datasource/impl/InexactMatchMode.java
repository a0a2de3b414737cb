/*
 * Groups internal offset data without matching. Filtering is delegated to a wrapped data source,
 * and dataGroup puts every remaining row into a single group keyed OS-001, or records one failed
 * group carrying the validation message when no rows remain.
 */
package kd.tmc.fpm.business.service.interior.offset.service.datasource.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetGroupData;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetParam;
import kd.tmc.fpm.business.service.interior.offset.service.datasource.IInternalOffsetDataSource;

/**
 * @Description: 非精确匹配模式
 */
public class InexactMatchMode implements IInternalOffsetDataSource {

    /**
     * Wrapped source that performs all of the filtering for this mode.
     */
    private IInternalOffsetDataSource dataSource;

    public InexactMatchMode(IInternalOffsetDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public List<ReportDataQueryResult> dataFilter(InternalOffsetParam internalOffsetParam, List<ReportDataQueryResult> reportDataQueryResults) {
        reportDataQueryResults = dataSource.dataFilter(internalOffsetParam, reportDataQueryResults);
        return reportDataQueryResults;
    }

    @Override
    public void dataGroup(InternalOffsetParam internalOffsetParam, List<ReportDataQueryResult> reportDataQueryResults) {
        String validateMsg = validate(internalOffsetParam, reportDataQueryResults);
        List<InternalOffsetGroupData> groupDatas = new ArrayList<>(1);
        // Set before the validation check so the parameter holds a list in both the failed and the
        // successful case.
        internalOffsetParam.setGroupDatas(groupDatas);
        if (EmptyUtil.isNoEmpty(validateMsg)) {
            InternalOffsetGroupData groupData = new InternalOffsetGroupData();
            groupData.setSuccess(false);
            groupData.setErrMsg(validateMsg);
            groupDatas.add(groupData);
            return;
        }

        InternalOffsetGroupData groupData = new InternalOffsetGroupData();
        groupData.setDataResult(reportDataQueryResults);
        groupData.setSuccess(true);
        // Uses a fixed key because this mode only ever produces one group.
        groupData.setGroupKey(generateGroupKey("001"));
        groupDatas.add(groupData);
    }

    /**
     * 获取唯一key
     *
     * @param mainTableResults 主表数据集合
     * @return    唯一key
     */
    private Set<String> getUniqueKey(List<ReportDataQueryResult> mainTableResults) {
        // Builds "reportId.subjectId" keys for main-table rows; report 10 with subject 55 gives
        // "10.55".
        Set<String> keys = new HashSet<>(mainTableResults.size());
        for (ReportDataQueryResult mainTableResult : mainTableResults) {
            Long reportId = mainTableResult.getReportId();
            Object subjectId = getSubjectDimId(mainTableResult.getDimList(), mainTableResult.getDimValList());
            keys.add(String.format("%s.%s", reportId, subjectId.toString()));
        }
        return keys;
    }

    private Object getSubjectDimId(List<TemplateDim> dimList, List<Object> dimValList) {
        // Defaults to 0L, so a row with no subject dimension gives a key like "10.0". A null value
        // at the subject position makes the toString call in getUniqueKey throw.
        Object subjectId = 0L;
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            // Unlike AccurateMatchMode.getAppointDimVal, the first subject dimension wins, and its
            // raw value is returned without parsing.
            if (templateDim.getDimType() == DimensionType.SUBJECTS) {
                subjectId = dimValList.get(i);
                break;
            }
        }
        return subjectId;
    }
}
