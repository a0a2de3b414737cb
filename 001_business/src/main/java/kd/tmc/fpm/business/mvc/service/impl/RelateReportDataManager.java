/*
 * Builds and queries a dependency graph between report data, so changes to source data can be
 * carried to the data computed from them. Loading starts from the reports that hold the given data
 * and climbs through summary reports whose sources include data already loaded. Each loaded report
 * registers its data in dataMap and its cell formulas in formulaMap, and dependentMap holds the
 * reverse edges from each operand to the data using it. reportMap and dataMap only grow over the
 * manager's life, and each method that reads the graph first goes through loadRelateIfNeed.
 * Queries walk dependentMap to find affected data and sort them so operands come first.
 * Recalculation then evaluates each affected formula for every tracked amount, with SumNodeFormula
 * for summary cells and ExpressionNodeFormula, backed by a small arithmetic evaluator, for
 * template formulas.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.calculate.ReportDataFormula;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.calculate.FormulaGenerateStrategy;
import kd.tmc.fpm.business.mvc.service.calculate.strategy.CustomFormulaGenerateStrategy;
import kd.tmc.fpm.business.mvc.service.calculate.strategy.SubjectPeriodFormulaGenerateStrategy;
import kd.tmc.fpm.business.mvc.service.calculate.strategy.SummaryFormulaGenerateStrategy;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;

/**
 * 关联报表数据管理：以源编制数据所在报表的公式（汇总科目、自定义公式、科目期间）及汇总表的来源关系
 * 建立数据之间的依赖图(DAG)，找出受源数据影响的关联数据并按依赖顺序重算其金额
 */
public class RelateReportDataManager implements IRelateReportDataManager {

    private static final Log logger = LogFactory.getLog(RelateReportDataManager.class);

    /**
     * 参与重算的金额：取值与赋值
     */
    private static final List<AmountAccessor> AMOUNT_ACCESSORS = Collections.unmodifiableList(java.util.Arrays.asList(
            new AmountAccessor(ReportData::getPlanAmt, ReportData::setPlanAmt),
            new AmountAccessor(ReportData::getReportPlanAmt, ReportData::setReportPlanAmt),
            new AmountAccessor(ReportData::getOriginalPlanAmt, ReportData::setOriginalPlanAmt),
            new AmountAccessor(ReportData::getPlanReferenceAmt, ReportData::setPlanReferenceAmt),
            new AmountAccessor(ReportData::getLockAmt, ReportData::setLockAmt),
            new AmountAccessor(ReportData::getActAmt, ReportData::setActAmt),
            new AmountAccessor(ReportData::getHoldLockAmt, ReportData::setHoldLockAmt),
            new AmountAccessor(ReportData::getHoldActAmt, ReportData::setHoldActAmt),
            new AmountAccessor(ReportData::getConcurrentAmt, ReportData::setConcurrentAmt)
    ));

    /**
     * Never null after construction. It is the default input for getRelateReportDataList, the
     * no-argument reCalculateRelateDataByDAG and getAllReportData.
     */
    private List<ReportData> sourceReportDataList;

    /**
     * Ids of the source data in source order; repeated ids collapse to one.
     */
    private Set<Long> sourceReportDataIds;

    private ControlContext controlContext;

    /**
     * Both repositories are filled lazily by their getters below, so read them through those
     * getters rather than directly.
     */
    private IReportRepository reportRepository;

    private IDimensionRepository dimensionRepository;

    /**
     * 已加载的关联报表
     */
    private Map<Long, Report> reportMap = new LinkedHashMap<>(8);

    /**
     * 关联报表中的全部编制数据
     */
    private Map<Long, ReportData> dataMap = new HashMap<>(256);

    /**
     * 数据id - 计算公式
     */
    private Map<Long, NodeFormula> formulaMap = new HashMap<>(128);

    /**
     * 数据id - 依赖该数据的数据id
     */
    private Map<Long, Set<Long>> dependentMap = new HashMap<>(128);

    /**
     * 本管理器未加载到体系时自行加载的体系
     */
    private Map<Long, FundPlanSystem> systemMap = new HashMap<>(4);

    /**
     * Nothing is loaded here; reports and formulas are loaded on the first call that reads the
     * graph.
     */
    public RelateReportDataManager(List<ReportData> sourceReportDataList, ControlContext controlContext) {
        this.sourceReportDataList = Objects.isNull(sourceReportDataList) ? new ArrayList<>(0) : sourceReportDataList;
        this.sourceReportDataIds = this.sourceReportDataList.stream().map(ReportData::getId).collect(Collectors.toCollection(LinkedHashSet::new));
        this.controlContext = controlContext;
    }

    public ControlContext getControlContext() {
        return controlContext;
    }

    @Override
    public List<ReportData> getRelateReportDataList() {
        return getRelateReportDataListBySource(sourceReportDataList);
    }

    /**
     * Ids of the source data first, then those of their dependents.
     */
    @Override
    public Set<Long> getAllReportDataIds() {
        return getAllReportData().stream().map(ReportData::getId).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * 以源数据的当前金额重算受影响的数据，返回源数据及重算出的关联数据（副本）
     */
    @Override
    public List<ReportData> reCalculateRelateDataByDAG() {
        return doReCalculate(sourceReportDataList, true);
    }

    /**
     * 以传入数据的当前金额为准，按依赖顺序重算受其影响的数据。传入数据直接参与计算并被更新；
     * 未传入的受影响数据以副本参与计算，不改动管理器内的数据。返回传入的数据。
     */
    @Override
    public List<ReportData> reCalculateRelateDataByDAG(List<ReportData> sourceReportDataList) {
        return doReCalculate(sourceReportDataList, false);
    }

    /**
     * withRelate decides whether recalculated copies of non-passed dependents are also returned.
     * With false, those copies are still computed, so that passed data further along the chain
     * read their new values.
     */
    private List<ReportData> doReCalculate(List<ReportData> sourceReportDataList, boolean withRelate) {
        // Empty input returns an empty list without loading anything.
        if (EmptyUtil.isEmpty(sourceReportDataList)) {
            return new ArrayList<>(0);
        }
        loadRelateIfNeed(sourceReportDataList);
        // valueMap starts as a shallow copy of the loaded data map, and passed data replace
        // entries with the same id. Formulas therefore read the passed amounts, and dataMap itself
        // is left as it was.
        Map<Long, ReportData> valueMap = new HashMap<>(dataMap);
        Map<Long, ReportData> resultMap = new LinkedHashMap<>(sourceReportDataList.size());
        for (ReportData reportData : sourceReportDataList) {
            valueMap.put(reportData.getId(), reportData);
            resultMap.put(reportData.getId(), reportData);
        }
        // Snapshot of the passed ids, taken before copies of dependents join resultMap; the
        // withRelate=false filter uses it.
        Set<Long> passedIds = new HashSet<>(resultMap.keySet());
        // Operands come before the data that use them, so each formula below reads values already
        // recalculated in this pass. Example: passed A (id 1, planAmt 100), loaded B (id 2,
        // planAmt 50) and C (id 3) = A + B give the order [1, 3]. Id 1 has no formula and is
        // skipped; id 3 is copied and its planAmt set to 150.
        List<Long> orderedIds = getOrderedDependentIds(resultMap.keySet());
        Set<Long> affectedIds = new HashSet<>(orderedIds);
        for (Long id : orderedIds) {
            NodeFormula nodeFormula = formulaMap.get(id);
            // 只重算有操作数受影响的数据，传入的源数据自身保持传入的金额
            if (Objects.isNull(nodeFormula) || nodeFormula.getOperandIds().stream().noneMatch(affectedIds::contains)) {
                continue;
            }
            // A passed data is the target itself and is rewritten in place when its own formula
            // uses another affected id. A passed data with no such operand keeps its passed
            // amounts.
            ReportData target = resultMap.get(id);
            if (Objects.isNull(target)) {
                ReportData original = valueMap.get(id);
                if (Objects.isNull(original)) {
                    continue;
                }
                // Non-passed dependents are copied, and the copy replaces the entry in valueMap.
                // Later formulas read the recalculated copy, while the object in dataMap keeps its
                // old amounts. Ids with no loaded data are skipped.
                target = copy(original);
                valueMap.put(id, target);
                resultMap.put(id, target);
            }
            // Every amount in AMOUNT_ACCESSORS is recalculated with the same formula, each step
            // reading the operands' matching amount.
            for (AmountAccessor accessor : AMOUNT_ACCESSORS) {
                accessor.setter.accept(target, nodeFormula.calculate(valueMap, target, accessor.getter));
            }
            // Each recalculated target, whether passed or a copy, is flagged dirty.
            target.setDirty(Boolean.TRUE);
        }
        if (withRelate) {
            return new ArrayList<>(resultMap.values());
        }
        // Only passed data are returned, in their passed order.
        return resultMap.values().stream().filter(rd -> passedIds.contains(rd.getId())).collect(Collectors.toList());
    }

    /**
     * Returns the dependents of the given data in dependency order, leaving out the given data and
     * any id with no loaded data.
     */
    @Override
    public List<ReportData> getRelateReportDataListBySource(List<ReportData> reportDataList) {
        loadRelateIfNeed(reportDataList);
        Set<Long> ids = reportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
        return getOrderedDependentIds(ids).stream()
                .filter(id -> !ids.contains(id))
                .map(dataMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * 受影响的数据中排除指定科目（如带期间方向的期初、期末科目）的数据，
     * 被排除的数据也不再向上传递影响
     */
    @Override
    public List<ReportData> getRelateReportDataListBySourceIfExclude(List<ReportData> reportDataList, List<Long> otherSource) {
        loadRelateIfNeed(reportDataList);
        // otherSource is used as the set of excluded subject ids; null excludes nothing.
        Set<Long> excludeSubjectIds = Objects.isNull(otherSource) ? Collections.emptySet() : new HashSet<>(otherSource);
        Set<Long> ids = reportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
        Set<Long> visited = new LinkedHashSet<>(64);
        // Breadth-first walk over dependentMap. An excluded, missing or passed dependent is
        // neither returned nor enqueued, so data reachable only through it are left out too. The
        // result is in discovery order, not dependency order.
        Deque<Long> deque = new ArrayDeque<>(ids);
        while (!deque.isEmpty()) {
            Long id = deque.poll();
            for (Long dependentId : dependentMap.getOrDefault(id, Collections.emptySet())) {
                ReportData dependent = dataMap.get(dependentId);
                if (Objects.isNull(dependent) || ids.contains(dependentId) || isSubjectIn(dependent, excludeSubjectIds)) {
                    continue;
                }
                if (visited.add(dependentId)) {
                    deque.add(dependentId);
                }
            }
        }
        return visited.stream().map(dataMap::get).collect(Collectors.toList());
    }

    private boolean isSubjectIn(ReportData reportData, Set<Long> subjectIds) {
        if (subjectIds.isEmpty()) {
            return false;
        }
        // Matched by equals, so only a Long subject value can match the excluded ids.
        Object subjectId = reportData.getDimValByDimType(DimensionType.SUBJECTS);
        return subjectIds.contains(subjectId);
    }

    /**
     * 可按差量计算的关联数据：受影响的数据及其公式中用到的全部数据（不含源数据），返回副本，
     * 调用方可清零后以差量重算
     */
    @Override
    public List<ReportData> getRelateReportDataListBySourceCanDiff(List<ReportData> reportDataList) {
        loadRelateIfNeed(reportDataList);
        Set<Long> ids = reportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
        Set<Long> result = new LinkedHashSet<>(64);
        // Each dependent also brings in all of its operands, including unaffected ones, so the
        // caller holds every input of each formula. Example: with C = A + B and A passed, the
        // result holds copies of C and B.
        for (Long dependentId : getOrderedDependentIds(ids)) {
            result.add(dependentId);
            NodeFormula nodeFormula = formulaMap.get(dependentId);
            if (Objects.nonNull(nodeFormula)) {
                result.addAll(nodeFormula.getOperandIds());
            }
        }
        // Passed data are removed after the operands are added, so they stay out even when another
        // formula uses them.
        result.removeAll(ids);
        // Copies are returned, so clearing their amounts leaves the loaded data untouched.
        return result.stream().map(dataMap::get)
                .filter(Objects::nonNull)
                .map(RelateReportDataManager::copy)
                .collect(Collectors.toList());
    }

    @Override
    public List<Report> getRelateReports(List<ReportData> reportDataList) {
        loadRelateIfNeed(reportDataList);
        // Reports of the passed data come first, then reports of their dependents. Report ids that
        // were not found on load map to null and are dropped by the filter.
        Set<Long> reportIds = reportDataList.stream().map(ReportData::getReportId).collect(Collectors.toCollection(LinkedHashSet::new));
        getRelateReportDataListBySource(reportDataList).stream().map(ReportData::getReportId).forEach(reportIds::add);
        return reportIds.stream().map(reportMap::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public List<Report> getRelateReports() {
        // Reports of the source data and of all their dependents.
        return getRelateReports(getAllReportData());
    }

    @Override
    public List<ReportData> getAllReportData() {
        // A new list is built on every call: the source data followed by their dependents.
        List<ReportData> all = new ArrayList<>(sourceReportDataList);
        all.addAll(getRelateReportDataList());
        return all;
    }

    @Override
    public List<ReportData> getSourceReportData() {
        return sourceReportDataList;
    }

    @Override
    public Set<Long> getSourceReportDataIds() {
        return sourceReportDataIds;
    }

    /**
     * 受影响的数据id，按依赖顺序（被依赖者在前）排列，包含传入的数据id
     */
    private List<Long> getOrderedDependentIds(Set<Long> ids) {
        // A breadth-first closure over dependentMap first collects the passed ids and every
        // transitive dependent. A depth-first post-order over formula operands, limited to that
        // closure, then orders them.
        Set<Long> affected = new LinkedHashSet<>(ids);
        Deque<Long> deque = new ArrayDeque<>(ids);
        while (!deque.isEmpty()) {
            Long id = deque.poll();
            for (Long dependentId : dependentMap.getOrDefault(id, Collections.emptySet())) {
                if (affected.add(dependentId)) {
                    deque.add(dependentId);
                }
            }
        }
        List<Long> ordered = new ArrayList<>(affected.size());
        Set<Long> visited = new HashSet<>(affected.size());
        for (Long id : affected) {
            // visited is shared across roots, so each id is emitted once; visiting is fresh for
            // each root and tracks only the current path.
            visitInOrder(id, affected, visited, new HashSet<>(8), ordered);
        }
        return ordered;
    }

    /**
     * Post-order: operands inside the affected set are emitted before the id itself. Operands
     * outside that set are not visited, since their values do not change in this pass.
     */
    private void visitInOrder(Long id, Set<Long> affected, Set<Long> visited, Set<Long> visiting, List<Long> ordered) {
        if (visited.contains(id)) {
            return;
        }
        if (!visiting.add(id)) {
            // 公式循环引用，不再向下展开
            logger.info("编制数据：{}存在循环引用", id);
            return;
        }
        NodeFormula nodeFormula = formulaMap.get(id);
        if (Objects.nonNull(nodeFormula)) {
            for (Long operandId : nodeFormula.getOperandIds()) {
                if (affected.contains(operandId)) {
                    visitInOrder(operandId, affected, visited, visiting, ordered);
                }
            }
        }
        // When a cycle is cut, the data reached last on the path is emitted before an operand it
        // uses. Example: with A = B and B = A, the order is B then A.
        visiting.remove(id);
        visited.add(id);
        ordered.add(id);
    }

    /**
     * 加载数据所在报表及引用了这些报表数据的汇总表，建立依赖关系
     */
    private void loadRelateIfNeed(List<ReportData> reportDataList) {
        // Only reports not yet in reportMap are loaded, so data whose report was loaded by an
        // earlier call bring in nothing new.
        Set<Long> reportIds = reportDataList.stream()
                .map(ReportData::getReportId)
                .filter(Objects::nonNull)
                .filter(id -> !reportMap.containsKey(id))
                .collect(Collectors.toSet());
        // Each round loads the pending reports, then looks up summary reports whose sources
        // include the newly loaded data. Example: source data in report R1 pull in summary S1,
        // which sources R1's data, then summary S2, which sources S1's data, until a round finds
        // none.
        while (EmptyUtil.isNoEmpty(reportIds)) {
            List<Report> reports = getReportRepository().loadReport(reportIds);
            Set<Long> loadedDataIds = new HashSet<>(256);
            for (Report report : reports) {
                // Skips reports already registered, so their data and formulas are not set up
                // twice.
                if (reportMap.containsKey(report.getId())) {
                    continue;
                }
                reportMap.put(report.getId(), report);
                initReport(report);
                report.getReportDataList().stream().map(ReportData::getId).filter(Objects::nonNull).forEach(loadedDataIds::add);
            }
            // 未加载到的报表不再查找
            reportIds.stream().filter(id -> !reportMap.containsKey(id)).forEach(id -> reportMap.put(id, null));
            // Every id of this round is now in reportMap, either loaded or as null, and removeIf
            // drops known ids. Each round therefore holds only new ids, which ends the loop.
            reportIds = querySummaryReportIds(loadedDataIds);
            reportIds.removeIf(reportMap::containsKey);
        }
    }

    private void initReport(Report report) {
        List<ReportData> reportDataList = report.getReportDataList();
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        for (ReportData reportData : reportDataList) {
            if (Objects.nonNull(reportData.getId())) {
                // putIfAbsent keeps the first instance loaded for each id.
                dataMap.putIfAbsent(reportData.getId(), reportData);
            }
        }
        // Without a system, the data stay registered but get no formula, so they can serve as
        // operands but are never recalculated.
        FundPlanSystem system = getSystem(report.getSystemId());
        if (Objects.isNull(system)) {
            return;
        }
        // 明细表不做公式计算
        if (report.getTemplate().getTemplateType().isDetail()) {
            return;
        }
        if (report.getTemplate().getTemplateUse() == TemplateUseType.SUMMARY) {
            // 汇总表：单元格为来源数据之和
            for (ReportData reportData : reportDataList) {
                List<Long> sourceIdList = reportData.getSourceIdList();
                // Auxiliary-info cells and cells without source ids get no formula.
                if (reportData.isAuxiliaryInfo() || EmptyUtil.isEmpty(sourceIdList)) {
                    continue;
                }
                putFormula(reportData.getId(), new SumNodeFormula(sourceIdList));
            }
            return;
        }
        // The report tree is rebuilt against the system before the generation strategies run.
        report.rebuildTree(system);
        List<FormulaGenerateStrategy> strategies = java.util.Arrays.asList(new SummaryFormulaGenerateStrategy(),
                new CustomFormulaGenerateStrategy(), new SubjectPeriodFormulaGenerateStrategy());
        // The strategies run in this order. When two of them give a formula for the same data id,
        // putFormula keeps the later one.
        for (FormulaGenerateStrategy strategy : strategies) {
            List<ReportDataFormula> reportDataFormulas = strategy.generateFormula(report, system);
            for (ReportDataFormula reportDataFormula : reportDataFormulas) {
                putFormula(reportDataFormula.getReportDataId(), new ExpressionNodeFormula(reportDataFormula.getFormula()));
            }
        }
    }

    private void putFormula(Long reportDataId, NodeFormula nodeFormula) {
        // Replacing a formula first removes this data from the dependent sets of the old operands,
        // which keeps dependentMap in line with formulaMap. getOrDefault with a fresh set makes a
        // missing entry a no-op.
        NodeFormula old = formulaMap.put(reportDataId, nodeFormula);
        if (Objects.nonNull(old)) {
            old.getOperandIds().forEach(operandId -> dependentMap.getOrDefault(operandId, new HashSet<>(0)).remove(reportDataId));
        }
        for (Long operandId : nodeFormula.getOperandIds()) {
            // LinkedHashSet keeps dependents in registration order, which fixes the walk order of
            // the graph methods.
            dependentMap.computeIfAbsent(operandId, k -> new LinkedHashSet<>(4)).add(reportDataId);
        }
    }

    /**
     * 来源数据中包含这些数据的汇总表
     */
    private Set<Long> querySummaryReportIds(Set<Long> dataIds) {
        // Returns a new mutable set, because the caller removes known ids from it.
        if (EmptyUtil.isEmpty(dataIds)) {
            return new HashSet<>(0);
        }
        // Finds fpm_report rows whose source entry's sourcedocid is one of the given data ids; a
        // report matched by several rows appears once in the set.
        DynamicObjectCollection collection = QueryServiceHelper.query("fpm_report", "id",
                new QFilter[]{new QFilter("sourceidentry.sourcedocid", "in", dataIds)});
        return collection.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }

    private FundPlanSystem getSystem(Long systemId) {
        if (Objects.isNull(systemId)) {
            return null;
        }
        // The context's system is preferred; otherwise the system is loaded once and cached in
        // systemMap. computeIfAbsent does not store a null load result, so that load is retried on
        // the next call.
        if (Objects.nonNull(controlContext) && Objects.nonNull(controlContext.getSystem(systemId))) {
            return controlContext.getSystem(systemId);
        }
        return systemMap.computeIfAbsent(systemId, id -> getDimensionRepository().loadSystem(id));
    }

    /**
     * Fetched from the service factory on first use.
     */
    private IReportRepository getReportRepository() {
        if (Objects.isNull(reportRepository)) {
            reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
        }
        return reportRepository;
    }

    private IDimensionRepository getDimensionRepository() {
        if (Objects.isNull(dimensionRepository)) {
            dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
        }
        return dimensionRepository;
    }

    /**
     * 复制编制数据，保留id、预扣减、并发及来源信息
     */
    private static ReportData copy(ReportData reportData) {
        // These fields are set explicitly after the copy constructor. The copy thus keeps the id
        // that keys it in valueMap and resultMap, along with its hold, concurrent and source info.
        ReportData copy = new ReportData(reportData);
        copy.setId(reportData.getId());
        copy.setHoldLockAmt(reportData.getHoldLockAmt());
        copy.setHoldActAmt(reportData.getHoldActAmt());
        copy.setConcurrentAmt(reportData.getConcurrentAmt());
        copy.setSourceIdList(reportData.getSourceIdList());
        return copy;
    }

    /**
     * Pairs one amount's getter and setter, so doReCalculate can apply a formula to each amount in
     * turn.
     */
    private static class AmountAccessor {
        private final Function<ReportData, BigDecimal> getter;
        private final BiConsumer<ReportData, BigDecimal> setter;

        AmountAccessor(Function<ReportData, BigDecimal> getter, BiConsumer<ReportData, BigDecimal> setter) {
            this.getter = getter;
            this.setter = setter;
        }
    }

    /**
     * 单元格的计算公式
     */
    private interface NodeFormula {

        /**
         * Operand ids are the data this formula reads; putFormula turns them into edges of
         * dependentMap.
         */
        Collection<Long> getOperandIds();

        /**
         * target is passed for its own attributes, such as the amount unit SumNodeFormula uses,
         * and amount selects which amount is read from each operand.
         */
        BigDecimal calculate(Map<Long, ReportData> valueMap, ReportData target, Function<ReportData, BigDecimal> amount);
    }

    /**
     * 汇总表单元格：来源数据按金额单位换算后求和
     */
    private static class SumNodeFormula implements NodeFormula {

        private final List<Long> sourceIds;

        SumNodeFormula(List<Long> sourceIds) {
            // Duplicates are dropped while keeping first-seen order, so a source listed twice is
            // added once.
            this.sourceIds = new ArrayList<>(new LinkedHashSet<>(sourceIds));
        }

        @Override
        public Collection<Long> getOperandIds() {
            return sourceIds;
        }

        @Override
        public BigDecimal calculate(Map<Long, ReportData> valueMap, ReportData target, Function<ReportData, BigDecimal> amount) {
            BigDecimal sum = BigDecimal.ZERO;
            for (Long sourceId : sourceIds) {
                ReportData source = valueMap.get(sourceId);
                // Sources with no entry in the map are skipped, and a null amount counts as zero.
                if (Objects.isNull(source)) {
                    continue;
                }
                BigDecimal value = nullToZero(amount.apply(source));
                // Units are converted only when both source and target have one; otherwise the
                // value is added unchanged. Example: sources of 30 and 20 with no unit set sum to
                // 50.
                if (Objects.nonNull(source.getAmountUnit()) && Objects.nonNull(target.getAmountUnit())) {
                    value = AmountCurrencyRateHelper.convertAmt(value, AmountUnit.convert(source.getAmountUnit()),
                            AmountUnit.convert(target.getAmountUnit()));
                }
                sum = sum.add(value);
            }
            return sum;
        }
    }

    /**
     * 模板公式：按公式中的运算符与括号计算，操作数为编制数据id
     */
    private static class ExpressionNodeFormula implements NodeFormula {

        private final List<IFormulaOperator> operators;

        private final Set<Long> operandIds = new LinkedHashSet<>(8);

        ExpressionNodeFormula(Formula formula) {
            // A formula with no operator list yields no operands and evaluates to zero.
            this.operators = Objects.isNull(formula.getOperator()) ? new ArrayList<>(0) : new ArrayList<>(formula.getOperator());
            for (IFormulaOperator operator : operators) {
                if (operator instanceof FormulaOperationVal) {
                    String name = ((FormulaOperationVal) operator).getName();
                    if (EmptyUtil.isNoEmpty(name)) {
                        // Each operand name is parsed as a data id with Long.valueOf; an empty
                        // name adds no operand.
                        operandIds.add(Long.valueOf(name));
                    }
                }
            }
        }

        @Override
        public Collection<Long> getOperandIds() {
            return operandIds;
        }

        @Override
        public BigDecimal calculate(Map<Long, ReportData> valueMap, ReportData target, Function<ReportData, BigDecimal> amount) {
            // Operands become their amount, or zero when the data is missing or the amount is
            // null. Symbols become their symbol text, and other operator types are dropped.
            List<Object> tokens = new ArrayList<>(operators.size());
            for (IFormulaOperator operator : operators) {
                if (operator instanceof FormulaOperationVal) {
                    String name = ((FormulaOperationVal) operator).getName();
                    ReportData operand = EmptyUtil.isEmpty(name) ? null : valueMap.get(Long.valueOf(name));
                    tokens.add(Objects.isNull(operand) ? BigDecimal.ZERO : nullToZero(amount.apply(operand)));
                } else if (operator instanceof FormulaOperatorSymbol) {
                    tokens.add(((FormulaOperatorSymbol) operator).getOpSymbol().getSymbol());
                }
            }
            if (tokens.isEmpty()) {
                return BigDecimal.ZERO;
            }
            return new ExpressionEvaluator(tokens).evaluate();
        }
    }

    private static BigDecimal nullToZero(BigDecimal value) {
        return Objects.isNull(value) ? BigDecimal.ZERO : value;
    }

    /**
     * 四则运算求值：expression := term (('+'|'-') term)*，term := factor (('*'|'/') factor)*，
     * factor := ('+'|'-') factor | number | '(' expression ')'；除数为0时结果按0处理
     */
    private static class ExpressionEvaluator {

        /**
         * Holds BigDecimal values and symbol strings. position is the read cursor shared by the
         * recursive methods, so each evaluator can be used only once.
         */
        private final List<Object> tokens;

        private int position;

        ExpressionEvaluator(List<Object> tokens) {
            this.tokens = tokens;
        }

        /**
         * Tokens left after the top-level expression are ignored. Example: [5, ')', '+', 1] gives
         * 5.
         */
        BigDecimal evaluate() {
            BigDecimal value = expression();
            return Objects.isNull(value) ? BigDecimal.ZERO : value;
        }

        /**
         * Operators of equal precedence group left to right: [10, '-', 3, '-', 2] gives (10 - 3) -
         * 2 = 5.
         */
        private BigDecimal expression() {
            BigDecimal value = term();
            while (position < tokens.size() && ("+".equals(tokens.get(position)) || "-".equals(tokens.get(position)))) {
                Object symbol = tokens.get(position++);
                BigDecimal right = term();
                value = "+".equals(symbol) ? value.add(right) : value.subtract(right);
            }
            return value;
        }

        private BigDecimal term() {
            BigDecimal value = factor();
            while (position < tokens.size() && ("*".equals(tokens.get(position)) || "/".equals(tokens.get(position)))) {
                Object symbol = tokens.get(position++);
                BigDecimal right = factor();
                if ("*".equals(symbol)) {
                    value = value.multiply(right);
                } else {
                    // Division uses DECIMAL64 precision, so 10 / 4 gives 2.5 and 1 / 3 gives
                    // 0.3333333333333333. A zero divisor makes this step zero, so 10 / 0 * 5 gives
                    // 0.
                    value = right.signum() == 0 ? BigDecimal.ZERO : value.divide(right, MathContext.DECIMAL64);
                }
            }
            return value;
        }

        private BigDecimal factor() {
            // Running out of tokens yields zero, so a trailing operator as in [7, '+'] gives 7.
            if (position >= tokens.size()) {
                return BigDecimal.ZERO;
            }
            Object token = tokens.get(position++);
            if (token instanceof BigDecimal) {
                return (BigDecimal) token;
            }
            // A unary sign binds to the next factor, so ['-', 3, '*', 2] gives -6.
            if ("-".equals(token)) {
                return factor().negate();
            }
            if ("+".equals(token)) {
                return factor();
            }
            if ("(".equals(token)) {
                BigDecimal value = expression();
                // A missing closing parenthesis is tolerated: ['(', 2, '+', 3] gives 5.
                if (position < tokens.size() && ")".equals(tokens.get(position))) {
                    position++;
                }
                return value;
            }
            // Any other token, such as a stray ')', is consumed and counts as zero.
            return BigDecimal.ZERO;
        }
    }
}
