/*
 * Collects, for each main dimension of the fund plan system that the analysis report's template
 * uses, the member ids to query, then runs the query and post-processes the rows. Callers register
 * member-scope strategies, virtual-member processors and pre-search condition processors through
 * chained add methods, and each is kept once by equals. getReportDataList drives the sequence: it
 * fills dimensionList and dimValList as parallel lists where the same index means the same
 * dimension, queries, then lets every virtual-member processor rewrite the rows. The protected
 * helpers adjust those two lists in place before a query.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataService;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;
import kd.tmc.fpm.business.domain.service.IVirtualDimMemberProcessService;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;

/**
 * @description 分析报告取值基类服务的节点服务
 */
public abstract class AbstractAnalysisReportDataService implements AnalysisReportDataService {
    protected static final Log logger = LogFactory.getLog(AbstractAnalysisReportDataService.class);
    /**
     * 资金计划体系
     */
    protected FundPlanSystem fundPlanSystem;


    /**
     * 分析报告
     */
    protected AnalysisReport analysisReport;

    /**
     * 分析报告维度列表
     */
    protected List<Dimension> dimensionList;

    /**
     * 分析报告维度值列表
     */
    protected List<List<Object>> dimValList;

    /**
     * 需要查询零值的维度id集合
     */
    protected Set<Long> queryAllDimensionIds;

    /**
     * Consulted in registration order; for each dimension the first strategy that returns a
     * non-null scope wins.
     */
    private List<IDimensionMemberStrategy> dimensionMemberStrategyList;

    /**
     * Each processor runs over the queried rows in registration order.
     */
    private List<IVirtualDimMemberProcessService> virtualDimMemberProcessServiceList;

    private List<QueryConditionProcessor<?>> queryConditionProcessorList;


    /**
     * 动态计算
     */
    protected boolean dynamicCalculate;



    /**
     * Starts with empty dimension, value and processor lists; queryAllDimensionIds is stored as
     * given, not copied, so later changes to that set are seen by addEmptyMemberIfNeed.
     */
    public AbstractAnalysisReportDataService(FundPlanSystem fundPlanSystem, AnalysisReport analysisReport, Set<Long> queryAllDimensionIds) {
        this.fundPlanSystem = fundPlanSystem;
        this.analysisReport = analysisReport;
        // 初始容量按16个维度预估
        this.dimensionList = new ArrayList<>(16);
        this.dimValList = new ArrayList<>(16);
        this.dimensionMemberStrategyList = new ArrayList<>(16);
        this.virtualDimMemberProcessServiceList = new ArrayList<>(16);
        this.queryAllDimensionIds = queryAllDimensionIds;
        this.queryConditionProcessorList = new ArrayList<>(8);
    }


    /**
     * 添加维度成员范围判断
     * @param iDimensionMemberStrategy
     */
    public AbstractAnalysisReportDataService addDimensionMemberStrategy(IDimensionMemberStrategy iDimensionMemberStrategy) {
        // Dedupes by equals, so re-adding a strategy keeps its first position and thus its
        // priority in fillDimensionConditionInfo.
        if (!dimensionMemberStrategyList.contains(iDimensionMemberStrategy)) {
            this.dimensionMemberStrategyList.add(iDimensionMemberStrategy);
        }
        return this;
    }

    /**
     * 添加虚拟维度成员处理服务
     * @param virtualDimMemberProcessService
     */
    public AbstractAnalysisReportDataService addVirtualDimMemberProcessService(IVirtualDimMemberProcessService virtualDimMemberProcessService) {
        if (!virtualDimMemberProcessServiceList.contains(virtualDimMemberProcessService)) {
            this.virtualDimMemberProcessServiceList.add(virtualDimMemberProcessService);
        }
        return this;
    }

    /**
     * 添加查询前条件处理服务
     * @param queryConditionProcessor
     */
    public AbstractAnalysisReportDataService addQueryConditionProcessor(QueryConditionProcessor queryConditionProcessor) {
        if (!queryConditionProcessorList.contains(queryConditionProcessor)) {
            this.queryConditionProcessorList.add(queryConditionProcessor);
        }
        return this;
    }

    /**
     * Only sets the flag and returns this for chaining; no method here clears it.
     */
    public AbstractAnalysisReportDataService dynamicCalculate() {
        this.dynamicCalculate = true;
        return this;
    }


    /**
     * Returns an empty list without querying when no strategy is registered, since no dimension
     * could get a member scope. Otherwise the order matters: conditions must be filled before
     * queryReportDataList reads them, and virtual members are added only to the rows the query
     * returned.
     */
    @Override
    public List<ReportData> getReportDataList() {
        if (EmptyUtil.isEmpty(dimensionMemberStrategyList)) {
            return Collections.emptyList();
        }
        fillDimensionConditionInfo();
        List<ReportData> reportDataList = queryReportDataList();
        afterQueryProcess(reportDataList);
        return reportDataList;
    }

    /**
     * 查询后的处理方法，现只有虚拟成员处理
     * @param reportDataList
     */
    protected void afterQueryProcess(List<ReportData> reportDataList) {
        // The base queryReportDataList returns null, so without an override this path yields null
        // and processing is skipped.
        if (reportDataList == null) {
            return;
        }
        doProcessIfNeed(reportDataList);
    }

    /**
     * 处理虚拟维度成员
     * @param reportData
     */
    protected void doProcessIfNeed(List<ReportData> reportData) {
        if (EmptyUtil.isEmpty(virtualDimMemberProcessServiceList)) {
            return;
        }
        // Every processor gets the same list and may change its rows in place, so later processors
        // see the changes of earlier ones.
        for (IVirtualDimMemberProcessService virtualDimMemberProcessService : virtualDimMemberProcessServiceList) {
            virtualDimMemberProcessService.processVirtualDimMember(reportData);
        }
    }



    protected void beforeSearch(Object queryObject) {
        if (EmptyUtil.isEmpty(queryConditionProcessorList)) {
            return;
        }
        // Sorts the shared list in place on every call; processors therefore run by getOrder,
        // lowest first, each search.
        queryConditionProcessorList.sort(java.util.Comparator.comparingInt(QueryConditionProcessor::getOrder));
        for (QueryConditionProcessor queryConditionProcessor : queryConditionProcessorList) {
            queryConditionProcessor.beforeSearch(queryObject);
        }
    }

    /**
     * 填充分析条件中维度信息
     */
    public void fillDimensionConditionInfo() {
        // Walks the system's main dimensions, so dimension order in dimensionList follows the
        // system; template dimensions missing from the main list are ignored.
        List<Dimension> dimList = fundPlanSystem.getMainDimList();
        ReportTemplate template = analysisReport.getTemplate();
        // Collectors.toMap throws IllegalStateException if two template dimensions share a
        // dimension id.
        Map<Long, TemplateDim> templateDimMap = template.getAllTemplateDim().stream()
                .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
        TemplateDim metricTplDim = template.getMetricTplDim();
        if (EmptyUtil.isNoEmpty(metricTplDim)) {
            // putIfAbsent keeps a template dimension already mapped under the metric's id.
            templateDimMap.putIfAbsent(metricTplDim.getDimensionId(), metricTplDim);
        }
        // Built once here, so its index map reflects the lists as they stand before this pass.
        BiConsumer<Dimension, List<?>> dimensionInfoAddConsumer = this.dimensionInfoAddConsumer();

        for (Dimension dimension : dimList) {
            TemplateDim templateDim = templateDimMap.get(dimension.getId());
            // Dimensions the template lacks, and virtual dimensions, get no query condition.
            if (Objects.isNull(templateDim) || templateDim.getDimType().isVirtualDim()) {
                continue;
            }
            for (IDimensionMemberStrategy dimensionMemberStrategy : dimensionMemberStrategyList) {
                // null means the strategy does not apply; an empty list still counts as an answer
                // and stops the loop, and the consumer then drops it.
                List<?> memberScope = dimensionMemberStrategy.getMemberScope(dimension, templateDim);
                if (memberScope == null) {
                    continue;
                }
                dimensionInfoAddConsumer.accept(dimension, memberScope);
                break;
            }
        }
    }


    /**
     * 查询报表数据List
     * @return
     */
    protected List<ReportData> queryReportDataList() {
        return null;
    }
    /**
     * 查询报表数据List
     * @return
     */
    protected List<ReportData> queryReportDataList(Long reportTypeId, Long orgId, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        return null;
    }

    /**
     * 查询报表数据List - 包含所有维度成员
     * @return
     */
    protected List<ReportData> queryAllDimReportDataList(Long reportTypeId, Long orgId, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        return null;
    }

    /**
     * 维度值信息检查的消费者，主要用于判断维度和维度值是否允许添加
     * @return
     */
    private BiConsumer<Dimension, List<?>> dimensionInfoAddConsumer() {
        // Maps each dimension id already in dimensionList to its position, keeping the first on
        // duplicates; dimensions the consumer appends later are not added to this map.
        Map<Long, Integer> dimensionIdIndexMap = new HashMap<>(16);
        for (int i = 0; i < dimensionList.size(); i++) {
            dimensionIdIndexMap.putIfAbsent(dimensionList.get(i).getId(), i);
        }
        return (Dimension dimension, List<?> dimensionValList) -> {
            // Null dimensions and empty value lists are dropped, so no dimension enters
            // dimensionList without values.
            if (EmptyUtil.isEmpty(dimension) || EmptyUtil.isEmpty((Collection) dimensionValList)) {
                return;
            }
            Long dimensionId = dimension.getId();
            Integer index = dimensionIdIndexMap.getOrDefault(dimensionId, -1);
            if (index == -1) {
                // The dimension and a copy of its values are appended together to keep both lists
                // aligned by index.
                dimensionList.add(dimension);
                dimValList.add(new ArrayList<>(dimensionValList));
                return;
            }
            List<Object> list = dimValList.get(index);
            // 将dimensionId所在list中与dimensionValList的交集去除，然后放入到list里，避免重复
            list.removeAll(dimensionValList);
            // Example: existing [1, 2] and new [2, 3] give [1] after removeAll and [1, 2, 3] after
            // addAll.
            list.addAll(dimensionValList);
        };
    }

    /**
     * For each non-system dimension whose id is in queryAllDimensionIds, appends member id 0L to
     * its value list; a second call appends 0L again. Dimensions added after the call get nothing.
     */
    protected void addEmptyMemberIfNeed() {
        if (EmptyUtil.isEmpty(queryAllDimensionIds)) {
            return;
        }
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (dimension.getDimType().isSystemDim()) {
                continue;
            }
            if (queryAllDimensionIds.contains(dimension.getId())) {
                dimValList.get(i).add(0L);
            }
        }
    }

    protected void addCustomMemberIfNeed() {
        // Example: custom dimensions A with [1, 2] and B with [3] both end up with [1, 2, 3];
        // other dimensions are untouched.
        List<Object> allCusMemberId = new ArrayList<>();
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (dimension.getDimType().isCustomDim()) {
                allCusMemberId.addAll(dimValList.get(i));
            }
        }
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (dimension.getDimType().isCustomDim()) {
                // Every custom dimension's slot then holds the same list object, so adding to one
                // changes them all.
                dimValList.set(i, allCusMemberId);
            }
        }
    }

    /**
     * Returns the live list, not a copy; a caller's changes alter the conditions used by the
     * query.
     */
    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public List<List<Object>> getDimValList() {
        return dimValList;
    }
}
