/*
 * Builds internal offset groups by precisely matching outflow rows against inflow rows. dataFilter
 * keeps rows of the plan record's report period, optionally keeps only rows with a detail
 * dimension, and drops sub-table rows whose subject already appears in their main table. dataGroup
 * splits the rows by configured inflow and outflow subjects, turns them into comparison maps
 * through InternalOffsetCompareDataProvider, and runs CompareEngine with
 * InternalOffsetCompareStrategy. It then stores one group per comparison result on the parameter
 * object.
 */
package kd.tmc.fpm.business.service.interior.offset.service.datasource.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.compare.CompareEngine;
import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.compare.data.CompareRuleGroup;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.compare.strategy.ICompareStrategy;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetGroupData;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetParam;
import kd.tmc.fpm.business.service.interior.offset.service.compare.provider.IInternalOffsetDataProvider;
import kd.tmc.fpm.business.service.interior.offset.service.compare.provider.impl.InternalOffsetCompareDataProvider;
import kd.tmc.fpm.business.service.interior.offset.service.compare.strategy.InternalOffsetCompareStrategy;
import kd.tmc.fpm.business.service.interior.offset.service.datasource.IInternalOffsetDataSource;

/**
 * @Description: 精确匹配模式
 */
public class AccurateMatchMode implements IInternalOffsetDataSource {

    /**
     * Used in dataFilter to look up the sub-report ids configured under each main report.
     */
    private IReportRepository reportRepository;

    public AccurateMatchMode(IReportRepository reportRepository) {
        this.reportRepository = reportRepository;
    }

    /**
     * Returns a new list and only reads the caller's list. Null rows are dropped first, and every
     * remaining row must carry a report period id because compareTo is called on it.
     */
    @Override
    public List<ReportDataQueryResult> dataFilter(InternalOffsetParam internalOffsetParam,
                                                  List<ReportDataQueryResult> reportDataQueryResults) {
        // 当前方案期间数据
        reportDataQueryResults = reportDataQueryResults.stream().filter(Objects::nonNull)
                .filter(result -> result.getReportPeriodId().compareTo(internalOffsetParam.getSumPlanRecord().getReportPeriodId()) == 0)
                .collect(Collectors.toList());

        // The detail-dimension filter applies only in accurate match mode, and only when some
        // scheme entry's own-side or other-side field is a preset DetailDimType number.
        if (internalOffsetParam.getAuxiliaryData().getSubjectConfig().isAccurateMatchMode()) {
            // 包含明细、现金流量匹配字段的数据
            Set<String> dimNumbers = internalOffsetParam.getAuxiliaryData().getSubjectConfig().getScheme().getSchemeEntrys().stream()
                    .map(o -> {
                        List<String> attrs = new ArrayList<>(2);
                        attrs.add(o.getOurSideField());
                        attrs.add(o.getOtherSideField());
                        return attrs;
                    }).flatMap(Collection::stream).collect(Collectors.toSet());
            // 预置明细、现金流量
            Set<String> detailDimNumbers = Arrays.stream(DetailDimType.values()).map(o -> o.getNumber()).collect(Collectors.toSet());
            // Keeps only the match fields that name a preset detail type; if none remain, the rows
            // are not narrowed.
            dimNumbers.retainAll(detailDimNumbers);
            // 匹配字段包含明细或者现金流量字段时，只保留含明细维度的数据
            if (dimNumbers.size() > 0) {
                // A row survives if any of its dimensions has a non-empty detail dimension type.
                reportDataQueryResults = reportDataQueryResults.stream()
                        .filter(o -> o.getDimList().stream().filter(dim -> EmptyUtil.isNoEmpty(dim.getDetailDimType())).findAny().isPresent())
                        .collect(Collectors.toList());
            }
        }

        // 同一科目不能同时出现在主表和子表中
        // 主表
        List<ReportDataQueryResult> mainTableResults = reportDataQueryResults.stream()
                .filter(ReportDataQueryResult::isMainTable)
                .collect(Collectors.toList());
        // 主表id
        Set<Long> mainTableIds = mainTableResults.stream().map(ReportDataQueryResult::getReportId).collect(Collectors.toSet());
        // 主表科目集合
        Set<String> keys = getUniqueKey(mainTableResults);

        // 主表配置包含的子表id和主表id的映射关系
        Map<Long, Long> sonIdsMapRelation = new HashMap<>(16);
        // Maps each sub-report id to its main report; if a sub-report is listed under two main
        // reports, the one visited later in set order wins.
        for (Long mainTableId : mainTableIds) {
            List<Long> sonTableIds = reportRepository.querySubReportId(mainTableId);
            for (Long sonTableId : sonTableIds) {
                sonIdsMapRelation.put(sonTableId, mainTableId);
            }
        }

        // Rows are collected first and removed after the loop, so the list is not changed while it
        // is being iterated.
        List<ReportDataQueryResult> waitRemoveResults = new ArrayList<>(10);
        // 排除子表数据
        for (ReportDataQueryResult reportDataQueryResult : reportDataQueryResults) {
            if (reportDataQueryResult.isMainTable()) {
                continue;
            }

            Long reportId = reportDataQueryResult.getReportId();
            // Sub-table rows whose report is not configured under any main report in the data are
            // kept.
            if (sonIdsMapRelation.containsKey(reportId)) {
                // 确认主子表数据
                Long mainTableId = sonIdsMapRelation.get(reportId);

                // 子表科目id
                Object subjectDimId = getAppointDimVal(DimensionType.SUBJECTS, reportDataQueryResult);
                // Uses the same "reportId.subjectId" form as getUniqueKey: main report 10 with
                // subject 55 gives "10.55", and a row without a subject gives "10.null".
                String uniqueKey = String.format("%s.%s", mainTableId, subjectDimId);
                if (keys.contains(uniqueKey)) {
                    // 主表存在相同科目的数据，需过滤掉子表数据
                    waitRemoveResults.add(reportDataQueryResult);
                }
            }
        }

        // removeAll matches by equals, so every row equal to a collected one is removed.
        reportDataQueryResults.removeAll(waitRemoveResults);

        return reportDataQueryResults;
    }

    /**
     * Replaces the parameter's group list before any return. Callers therefore see one failed
     * group carrying the validation message, an empty list when only one flow direction has rows,
     * or one successful group per comparison result.
     */
    @Override
    public void dataGroup(InternalOffsetParam internalOffsetParam, List<ReportDataQueryResult> reportDataQueryResults) {
        String validateMsg = validate(internalOffsetParam, reportDataQueryResults);

        List<InternalOffsetGroupData> groupDatas = new ArrayList<>(5);
        internalOffsetParam.setGroupDatas(groupDatas);
        if (EmptyUtil.isNoEmpty(validateMsg)) {
            InternalOffsetGroupData groupData = new InternalOffsetGroupData();
            groupData.setSuccess(false);
            groupData.setErrMsg(validateMsg);
            groupDatas.add(groupData);
            return;
        }

        // 精确匹配配置方案
        AccurateMatchScheme scheme = internalOffsetParam.getAuxiliaryData().getSubjectConfig().getScheme();

        // 内部抵消流入科目
        Set<Long> inflowSubjectIds = internalOffsetParam.getAuxiliaryData().getSubjectConfig().getInSubjectOrderList().stream()
                .filter(Objects::nonNull).map(o -> o.getSubjectId()).collect(Collectors.toSet());
        // Inflow and outflow rows are chosen by subject member id; a row whose subject is in both
        // configured lists lands on both sides.
        List<ReportDataQueryResult> inflowReportDatas =
                reportDataQueryResults.stream().filter(Objects::nonNull)
                        .filter(o -> inflowSubjectIds.contains(getAppointDimVal(DimensionType.SUBJECTS, o)))
                        .collect(Collectors.toList());

        // 内部抵消流出科目
        Set<Long> outflowSubjectIds = internalOffsetParam.getAuxiliaryData().getSubjectConfig().getOutSubjectOrderList().stream()
                .filter(Objects::nonNull).map(o -> o.getSubjectId()).collect(Collectors.toSet());
        List<ReportDataQueryResult> outflowReportDatas =
                reportDataQueryResults.stream().filter(Objects::nonNull)
                        .filter(o -> outflowSubjectIds.contains(getAppointDimVal(DimensionType.SUBJECTS, o)))
                        .collect(Collectors.toList());

        // There is nothing to offset without both sides; the group list stays empty and no error
        // is recorded.
        if (EmptyUtil.isEmpty(inflowReportDatas) || EmptyUtil.isEmpty(outflowReportDatas)) {
            return;
        }

        IInternalOffsetDataProvider dataProvider = new InternalOffsetCompareDataProvider(internalOffsetParam.getPlanSystem(), scheme);
        List<Map<String, Object>> inflowDataMaps = dataProvider.buildCompareDataMap(inflowReportDatas);
        List<Map<String, Object>> outflowDataMaps = dataProvider.buildCompareDataMap(outflowReportDatas);

        // Each inner list of rules becomes one CompareRuleGroup; a missing rule set aborts the run
        // with a localized exception.
        List<List<CompareRule>> rules = dataProvider.getRule(scheme);
        if (EmptyUtil.isEmpty(rules)) {
            throw new RuntimeException(ResManager.loadKDString("没有找到符合要求的匹配规则", "AccurateMatchMode_0", "tmc-fpm-business", new Object[0]));
        }

        // 比较规则
        List<CompareRuleGroup> ruleGroups = rules.stream().filter(Objects::nonNull)
                .map(CompareRuleGroup::new)
                .collect(Collectors.toList());
        // 比较策略
        ICompareStrategy strategy = new InternalOffsetCompareStrategy(ruleGroups);

        // Outflow data is passed before inflow data; the strategy merges results keyed on their
        // source ids.
        CompareEngine compareEngine = new CompareEngine(outflowDataMaps, inflowDataMaps);
        List<CompareResult> compareResults = compareEngine.compare(strategy);

        // 组序号位数
        int digit = Integer.toString(compareResults.size()).length();
        // 组序号格式字符串
        StringBuilder sb = new StringBuilder("%0");
        // The zero-padded width is the digit count of the result count, with a minimum of 3. For
        // example, 5 results give "%03d" and keys OS-000 to OS-004, while 1200 results give
        // "%04d".
        sb.append(digit > 3 ? digit : 3);
        sb.append("d");

        // 根据对账结果进行数据分组
        for (int i = 0; i < compareResults.size(); i++) {
            CompareResult compareResult = compareResults.get(i);

            // Both matched sides go into one group; a result with neither set yields a group with
            // no rows.
            Set<Object> matchIds = new HashSet<>(5);
            if (EmptyUtil.isNoEmpty(compareResult.getSrcIdSet())) {
                matchIds.addAll(compareResult.getSrcIdSet());
            }
            if (EmptyUtil.isNoEmpty(compareResult.getTarIdSet())) {
                matchIds.addAll(compareResult.getTarIdSet());
            }

            // Rows are taken from the full filtered list by id, so a group holds the row objects
            // themselves.
            List<ReportDataQueryResult> groupDataResult = reportDataQueryResults.stream()
                    .filter(Objects::nonNull)
                    .filter(o -> matchIds.contains(o.getId()))
                    .collect(Collectors.toList());

            InternalOffsetGroupData groupData = new InternalOffsetGroupData();
            groupData.setGroupKey(generateGroupKey(String.format(sb.toString(), i)));
            groupData.setDataResult(groupDataResult);
            groupData.setSuccess(true);
            groupDatas.add(groupData);
        }
    }

    /**
     * 获取指定维度的数据
     *
     * @param dimType 指定维度
     * @param queryResult  查询结果
     * @return  指定维度数据
     */
    protected Long getAppointDimVal(DimensionType dimType, ReportDataQueryResult queryResult) {
        // Stays null when the row has no dimension of the requested type.
        Long memberId = null;
        List<TemplateDim> dimList = queryResult.getDimList();
        for (int i = 0; i < dimList.size(); i++) {
            // Dimension types and values are parallel lists, and the loop does not stop at a
            // match, so if the type occurs twice the later position wins. The value is parsed from
            // its string form, so a non-numeric value throws NumberFormatException.
            if (dimType == dimList.get(i).getDimType()) {
                // A null entry in the value list yields null.
                memberId = Optional.ofNullable(queryResult.getDimValList().get(i)).map(o -> Long.valueOf(o.toString())).orElseGet(() -> null);
            }
        }
        return memberId;
    }

    /**
     * 获取唯一key
     *
     * @param mainTableResults 主表数据集合
     * @return    唯一key
     */
    private Set<String> getUniqueKey(List<ReportDataQueryResult> mainTableResults) {
        Set<String> keys = new HashSet<>(mainTableResults.size());
        for (ReportDataQueryResult mainTableResult : mainTableResults) {
            Long reportId = mainTableResult.getReportId();
            Object subjectId = getAppointDimVal(DimensionType.SUBJECTS, mainTableResult);
            // Every main-table row must have a subject value, since toString is called on it; keys
            // look like "10.55".
            keys.add(String.format("%s.%s", reportId, subjectId.toString()));
        }
        return keys;
    }
}
