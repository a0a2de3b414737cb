/*
 * Holds a fund plan report in memory: header fields, report periods and orgs, the template, the
 * report data rows, and two lazy caches over those rows (a dimension index tree and a query
 * index). getIndexTree(system) builds the tree once and mounts each non-auxiliary row on the node
 * that matches its non-detail dimension values. Node lookups, clearTreeNodeData and
 * getFormulaManager read that field, so the tree must be built first. getFormulaManager links tree
 * nodes by the template's subject formulas, sumToParentPeriodByScope rolls detail period rows into
 * parent periods and clears the caches, and the period getters derive current, detail and rolling
 * periods.
 */
package kd.tmc.fpm.business.domain.model.report;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.formula.ReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.DimensionIndexTreeGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategy;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategyFactory;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.helper.FormulaHelper;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperationValUp;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections.CollectionUtils;

/**
 * 计划编制报表（fpm_report）：单据头信息、编报主体与期间、报表模板及报表数据，
 * 并在首次需要时按模板维度建立报表数据的维度索引树。
 */
public class Report implements ReportDataSource, Serializable {

    private Long id;

    /**
     * 报表名称
     */
    private String name;

    /**
     * 单据编号
     */
    private String number;

    /**
     * 所属体系
     */
    private Long systemId;

    /**
     * 报表模板（模板备份）
     */
    protected ReportTemplate template;

    /**
     * 父模板（子表所属主表的模板）
     */
    private Long parentTemplateId;

    /**
     * 报表数据
     */
    protected List<ReportData> reportDataList = new ArrayList<>(16);

    /**
     * 编报类型
     */
    protected ReportPeriodType reportPeriodType;

    /**
     * 参考期间的编报类型
     */
    private ReportPeriodType referencePeriodType;

    /**
     * 编报期间：第一个为当前编制期间，其后为滚动期间，按开始日期排序
     */
    private List<PeriodMember> periodMemberList = new ArrayList<>(4);

    /**
     * 参考期间
     */
    private PeriodMember referencePeriodMember;

    /**
     * 编报主体
     */
    private List<OrgMember> companyMemberList = new ArrayList<>(4);

    /**
     * 计划类型（编制/汇总）
     */
    private ReportPlanType reportPlanType;

    /**
     * 计划状态
     */
    private ReportStatus reportStatus;

    /**
     * 单据状态
     */
    private ReportProcessStatus processStatus;

    /**
     * 调整状态
     */
    private ReportPlanChangeStatus changeStatus;

    /**
     * 编报开始日期
     */
    private Date startDate;

    /**
     * 编报截止日期
     */
    private Date closeDate;

    /**
     * 是否已初始化
     */
    private Boolean initFlag = Boolean.FALSE;

    /**
     * 附件
     */
    private Long attachId;

    /**
     * 编制人
     */
    private Long informantErId;

    /**
     * 编制人名称
     */
    private String informanStr;

    /**
     * 审核人
     */
    private Long auditErId;

    /**
     * 汇率表
     */
    private Long exchangeRateTableId;

    /**
     * 汇率日期
     */
    private Date exchangeRateDate;

    /**
     * 币别 -> 折算汇率
     */
    private Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(8);

    /**
     * 遍历报表时为加快速度而创建的维度索引树，Transient
     */
    protected transient DimensionIndexTree indexTree;

    /**
     * 报表数据的查询索引，Transient
     */
    private transient QueryIndexInfo<Object, ReportData> queryIndexInfo;

    /**
     * 按模板建立索引树并挂上非辅助数据。The tree is built once and cached; call clearIndexTree or
     * rebuildTree after the data list changes.
     */
    @Override
    public DimensionIndexTree getIndexTree(FundPlanSystem system) {
        // The system argument only matters on the first build; once the tree is cached, the same
        // tree is returned whatever system is passed.
        if (indexTree != null) {
            return indexTree;
        }
        IndexTreeGenerateStrategy strategy = IndexTreeGenerateStrategyFactory.createReportDataStrategy(this, system);
        DimensionIndexTreeGenerator generator = new DimensionIndexTreeGenerator(strategy);
        // indexTree is assigned before mounting because mountReportData looks nodes up through the
        // field, not through a local variable.
        indexTree = generator.build();
        // Auxiliary rows are never mounted, so node lookups, getTreeNodeDataList and the formula
        // manager never see them.
        List<ReportData> mountReportDataList = getReportDataList().stream()
                .filter(o -> !o.isAuxiliaryInfo())
                .collect(Collectors.toList());
        mountReportData(mountReportDataList);
        return indexTree;
    }

    /**
     * 已建立的索引树，未建立时为null。
     */
    @JSONField(serialize = false)
    public DimensionIndexTree getIndexTree() {
        return indexTree;
    }

    /**
     * Drops both caches, so the index tree and the query index are rebuilt from the current data
     * list on their next use.
     */
    public void clearIndexTree() {
        this.indexTree = null;
        this.queryIndexInfo = null;
    }

    /**
     * 数据变化后重建索引树。
     */
    public void rebuildTree(FundPlanSystem system) {
        // Clearing first is required, because getIndexTree returns any cached tree without looking
        // at the data again.
        clearIndexTree();
        getIndexTree(system);
    }

    /**
     * 把报表数据挂到索引树中维度相同的节点上。Detail dimensions are left out of the lookup key;
     * rows whose key has no node are not mounted.
     */
    public void mountReportData(List<ReportData> mountReportDataList) {
        // indexTree must already be built; call getIndexTree(system) first, or the lookup below
        // throws NullPointerException. Rows are mounted in list order, with one addData call each.
        for (ReportData reportData : mountReportDataList) {
            TreeNode node = indexTree.find(buildDimensionInfoBean(reportData));
            if (Objects.nonNull(node)) {
                node.addData(reportData);
            }
        }
    }

    /**
     * 报表数据所在的索引树节点，重复的节点只取一次。Requires the tree to be built; data with no node
     * gives null in the result.
     */
    public List<TreeNode> getTreeNodeList(List<ReportData> reportDataList) {
        // The key drops detail dimensions, so rows that differ only in a detail dimension produce
        // the same key and look up the same node.
        return reportDataList.stream()
                .map(this::buildDimensionInfoBean)
                .distinct()
                .map(indexTree::find)
                .collect(Collectors.toList());
    }

    /**
     * 与给定数据维度相同的节点上已挂的数据。For example, stored rows loaded again from the database
     * give the rows that they would replace.
     */
    public List<ReportData> getTreeNodeDataList(List<ReportData> reportDataList) {
        // Rows whose node is missing and nodes with no data list are dropped. Nodes are
        // de-duplicated before flattening, so a node reached from several rows contributes its
        // data only once.
        return getTreeNodeList(reportDataList).stream()
                .filter(Objects::nonNull)
                .distinct()
                .map(TreeNode::getDataList)
                .filter(Objects::nonNull)
                .flatMap(List::stream)
                .map(ReportData.class::cast)
                .collect(Collectors.toList());
    }

    /**
     * 清空与给定数据维度相同的节点上已挂的数据，节点保留。
     */
    public void clearTreeNodeData(List<ReportData> reportDataList) {
        // Keys are gathered in input order into a LinkedHashSet before the tree clears their
        // nodes; the tree must already be built.
        Set<DimensionInfoBean> dimensionInfoBeans = reportDataList.stream()
                .map(this::buildDimensionInfoBean)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        indexTree.clearTreeNodeData(dimensionInfoBeans);
    }

    /**
     * 报表数据的查询索引，建立一次后缓存，clearIndexTree 时一并清除。
     */
    public QueryIndexInfo<Object, ReportData> getQueryIndexInfo(FundPlanSystem system) {
        // The full data list is passed here, auxiliary rows included, unlike the index tree. Once
        // built, the cached index is returned whatever system is passed.
        if (queryIndexInfo == null) {
            queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(getReportDataList(), system);
        }
        return queryIndexInfo;
    }

    /**
     * 按模板科目设置建立索引树节点间的公式：汇总科目 = 下级科目之和，公式科目按公式计算，
     * 其余维度相同。Only nodes holding data get a formula; an operand with no node counts as zero.
     * The index tree must be built first.
     */
    public ReportTreeNodeFormulaManager getFormulaManager(FundPlanSystem system) {
        // The system must have a subject dimension, because it is dereferenced without a null
        // check when operand keys are built and in the fallback member lookups.
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Map<Long, Formula> subjectFormulaMap = buildSubjectFormulaMap(subjectDim);
        // IdentityHashMap keys on the node object itself, so each tree node gets at most one
        // formula even when several rows are mounted on it.
        Map<TreeNode, Formula> nodeFormulaMap = new IdentityHashMap<>(16);
        for (ReportData reportData : getReportDataList()) {
            if (reportData.isAuxiliaryInfo()) {
                continue;
            }
            Object subjectId = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
            // Subject values must be Long for this cast. A row with no subject value, or whose
            // subject has no formula, is skipped.
            Formula subjectFormula = subjectId == null ? null : subjectFormulaMap.get((Long) subjectId);
            if (subjectFormula == null) {
                continue;
            }
            DimensionInfoBean dimensionInfoBean = buildDimensionInfoBean(reportData);
            TreeNode leftNode = indexTree.find(dimensionInfoBean);
            // A node that already has a formula is skipped, so the first row found for a node
            // decides its formula.
            if (leftNode == null || nodeFormulaMap.containsKey(leftNode)) {
                continue;
            }
            Formula nodeFormula = new Formula();
            // The row's own node is the left side. Each operand keeps every other dimension and
            // swaps only the subject; e.g. subject 100 = 101 + 102 for org A in month M becomes
            // node(100, A, M) = node(101, A, M) + node(102, A, M).
            nodeFormula.setLeftValUp(new FormulaOperationValUp<>(leftNode));
            LinkedList<IFormulaOperator> operators = new LinkedList<>();
            for (IFormulaOperator operator : subjectFormula.getOperator()) {
                if (operator instanceof FormulaOperationVal) {
                    // Operand names must be subject ids in text; a non-numeric name throws
                    // NumberFormatException.
                    Long operandSubjectId = Long.valueOf(((FormulaOperationVal) operator).getName());
                    DimensionInfoBean operandBean = dimensionInfoBean.copy();
                    operandBean.replaceValueIfContains(subjectDim.getId(), operandSubjectId);
                    TreeNode operandNode = indexTree.find(operandBean);
                    // 找不到节点的科目按0参与计算
                    operators.add(new FormulaOperationValUp<>(operandNode == null ? new TreeNode() : operandNode));
                } else {
                    // Operators that are not operand values pass through unchanged, which keeps
                    // the subject formula's order.
                    operators.add(operator);
                }
            }
            nodeFormula.setOperator(operators);
            nodeFormulaMap.put(leftNode, nodeFormula);
        }
        // Formulas are handed over in IdentityHashMap iteration order, which does not follow the
        // order of the data rows.
        return new ReportTreeNodeFormulaManager(new ArrayList<>(nodeFormulaMap.values()));
    }

    /**
     * 科目id -> 科目公式（以科目id为操作数）。Summary subjects sum their direct child settings, or
     * the member's direct children when the template lists none; formula subjects use the template
     * formula, or the member's own formula when the template has none.
     */
    private Map<Long, Formula> buildSubjectFormulaMap(Dimension subjectDim) {
        Map<Long, Formula> subjectFormulaMap = new HashMap<>(16);
        // The template and its account settings list must be non-null here; null entries in the
        // list are skipped.
        for (TemplateAccountSetting accountSetting : template.getAccountSettings()) {
            if (accountSetting == null) {
                continue;
            }
            Long accountMemId = accountSetting.getAccountMemId();
            Formula formula = null;
            if (ReportInputType.SUMMARY == accountSetting.getInputType()) {
                List<String> childIds;
                if (CollectionUtils.isNotEmpty(accountSetting.getChildren())) {
                    // e.g. summary subject 100 with child settings 101 and 102 passes "100" and
                    // ["101", "102"] to generateFormula. The operand names are therefore subject
                    // ids in text, which getFormulaManager parses back with Long.valueOf.
                    childIds = accountSetting.getChildren().stream()
                            .map(child -> String.valueOf(child.getAccountMemId())).collect(Collectors.toList());
                } else {
                    DimMember member = subjectDim.getDimMemberById(accountMemId);
                    // A missing member, or one with no children, gives an empty list, and then no
                    // formula is made.
                    childIds = member == null || member.getChildren() == null ? new ArrayList<>(0)
                            : member.getChildren().stream().map(child -> String.valueOf(child.getId())).collect(Collectors.toList());
                }
                if (!childIds.isEmpty()) {
                    formula = FormulaHelper.generateFormula(String.valueOf(accountMemId), childIds);
                }
            } else if (ReportInputType.FORMULA == accountSetting.getInputType()) {
                formula = accountSetting.buildFormulaInfo();
                if (formula == null) {
                    AccountMember member = subjectDim.getDimMemberById(accountMemId, AccountMember.class);
                    // The member's own formula is parsed only when a member is found and it has
                    // formula text.
                    if (member != null && member.getFormula() != null) {
                        formula = FormulaHelper.parseSubject(member);
                    }
                }
            }
            // Only formulas with a left value and at least one operator are kept, so an empty or
            // incomplete formula leaves the subject out and its nodes get no formula.
            if (formula != null && formula.getLeftVal() != null && CollectionUtils.isNotEmpty(formula.getOperator())) {
                subjectFormulaMap.put(accountMemId, formula);
            }
        }
        return subjectFormulaMap;
    }

    /**
     * 按维度id、维度值构建查找索引树用的维度信息，明细维度不参与。
     */
    private DimensionInfoBean buildDimensionInfoBean(ReportData reportData) {
        // dimList and dimValList are parallel: the value at index i belongs to dimension i, so
        // dimValList must be at least as long as dimList.
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        List<Long> dimIdList = new ArrayList<>(dimList.size());
        List<Object> dimMemIdList = new ArrayList<>(dimList.size());
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            // e.g. dims (org, subject, detail) with values (A, 100, X) give ids (org, subject) and
            // values (A, 100); the order follows dimList.
            if (templateDim.getDimType() != DimensionType.DETAILDIM) {
                dimIdList.add(templateDim.getDimensionId());
                dimMemIdList.add(dimValList.get(i));
            }
        }
        DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
        dimensionInfoBean.setDimensionIdList(dimIdList);
        dimensionInfoBean.setMemberIdList(dimMemIdList);
        return dimensionInfoBean;
    }

    /**
     * 把明细期间的数据汇总到给定的父期间：每组其他维度相同的明细期间数据，各金额之和写入父期间的数据，
     * 父期间没有数据时新增一条。With removeDetailData the detail period rows are taken out of the
     * report afterwards. The index tree is cleared, because the data list changes.
     * For example weeks W1 (plan 10) and W2 (plan 5) of month M give M a plan amount of 15.
     */
    public void sumToParentPeriodByScope(List<PeriodMember> parentPeriodList, FundPlanSystem system, boolean removeDetailData) {
        // The template must be set. Only the first period dimension found is used; with none, or
        // with no parent periods, the method returns before clearing the caches.
        Optional<TemplateDim> periodDimOptional = template.getAllTemplateDim().stream()
                .filter(dim -> dim.getDimType() == DimensionType.PERIOD).findFirst();
        if (!periodDimOptional.isPresent() || CollectionUtils.isEmpty(parentPeriodList)) {
            return;
        }
        Long periodDimId = periodDimOptional.get().getDimensionId();
        // periodDim may be null; the Optional below then falls back to the parent period as passed
        // in.
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Auxiliary rows are neither summed nor used as parents. This list is a snapshot, so a
        // parent row created for one parent period is not seen as data when later parent periods
        // are processed.
        List<ReportData> dataList = getReportDataList().stream()
                .filter(rd -> !rd.isAuxiliaryInfo())
                .collect(Collectors.toList());
        List<ReportData> removeList = new ArrayList<>(16);
        for (PeriodMember parentPeriod : parentPeriodList) {
            // 以体系中的期间成员为准，取其明细期间
            PeriodMember periodMember = Optional.ofNullable(periodDim)
                    .map(dim -> dim.getDimMemberById(parentPeriod.getId(), PeriodMember.class))
                    .orElse(parentPeriod);
            // When the report has no detail period type, the set is empty and this parent is
            // skipped.
            Set<Long> detailPeriodIds = getDetailPeriods(periodMember).stream()
                    .map(DimMember::getId).collect(Collectors.toSet());
            if (detailPeriodIds.isEmpty()) {
                continue;
            }
            Map<List<Object>, ReportData> parentDataMap = new HashMap<>(16);
            // LinkedHashMap keeps detail groups in first-seen order, so new parent rows are
            // appended in that order.
            Map<List<Object>, List<ReportData>> detailDataMap = new LinkedHashMap<>(16);
            for (ReportData reportData : dataList) {
                Object periodId = reportData.getDimValByDimensionId(periodDimId);
                if (Objects.equals(periodId, periodMember.getId())) {
                    // putIfAbsent keeps the first parent row for a key; any further parent row
                    // with the same key is left untouched.
                    parentDataMap.putIfAbsent(buildPeriodFreeKey(reportData, periodDimId), reportData);
                } else if (periodId != null && detailPeriodIds.contains(periodId)) {
                    // Only rows whose period is a detail period of this parent are grouped. Rows
                    // in other periods, or with no period value, are ignored for this parent.
                    detailDataMap.computeIfAbsent(buildPeriodFreeKey(reportData, periodDimId), k -> new ArrayList<>(8)).add(reportData);
                }
            }
            for (Map.Entry<List<Object>, List<ReportData>> entry : detailDataMap.entrySet()) {
                List<ReportData> detailList = entry.getValue();
                ReportData parentData = parentDataMap.get(entry.getKey());
                if (parentData == null) {
                    parentData = new ReportData(detailList.get(0));
                    int periodIdx = indexOfDimension(parentData.getDimList(), periodDimId);
                    // The copied row must hold the period dimension in its dimList; otherwise
                    // indexOfDimension gives -1 and set throws IndexOutOfBoundsException.
                    parentData.getDimValList().set(periodIdx, periodMember.getId());
                    parentData.setRow(0);
                    parentData.setCol(0);
                    getReportDataList().add(parentData);
                }
                // Amounts are replaced, not added to: a parent holding plan 20 with detail rows of
                // 10 and 5 ends with 15. Null detail amounts count as zero.
                parentData.setPlanAmt(sum(detailList, ReportData::getPlanAmt));
                parentData.setActAmt(sum(detailList, ReportData::getActAmt));
                parentData.setLockAmt(sum(detailList, ReportData::getLockAmt));
                parentData.setOriginalPlanAmt(sum(detailList, ReportData::getOriginalPlanAmt));
                parentData.setReportPlanAmt(sum(detailList, ReportData::getReportPlanAmt));
                parentData.setPlanReferenceAmt(sum(detailList, ReportData::getPlanReferenceAmt));
                parentData.setOffsetAmt(sum(detailList, ReportData::getOffsetAmt));
                parentData.setHoldActAmt(sum(detailList, ReportData::getHoldActAmt));
                parentData.setHoldLockAmt(sum(detailList, ReportData::getHoldLockAmt));
                parentData.setDirty(true);
                // Detail rows are only collected here and are removed after all parents are done,
                // so a detail row can still feed a later parent in the list.
                if (removeDetailData) {
                    removeList.addAll(detailList);
                }
            }
        }
        if (!removeList.isEmpty()) {
            // Removal is by identity, so only these exact row objects leave the list, whatever
            // equality ReportData defines.
            Set<ReportData> removeSet = Collections.newSetFromMap(new IdentityHashMap<>());
            removeSet.addAll(removeList);
            getReportDataList().removeIf(removeSet::contains);
        }
        // Reached whenever the early return is not taken, even if nothing was summed or removed.
        clearIndexTree();
    }

    /**
     * 除期间外的维度及值，按维度id排序，作为汇总分组的键。
     */
    private List<Object> buildPeriodFreeKey(ReportData reportData, Long periodDimId) {
        // TreeMap orders by dimension id, so the same dimensions in another dimList order give the
        // same key; e.g. org=A, subject=100 gives [orgDimId, A, subjectDimId, 100] when orgDimId <
        // subjectDimId. A repeated dimension id keeps its last value.
        Map<Long, Object> keyMap = new TreeMap<>();
        List<TemplateDim> dimList = reportData.getDimList();
        for (int i = 0; i < dimList.size(); i++) {
            Long dimensionId = dimList.get(i).getDimensionId();
            if (!Objects.equals(dimensionId, periodDimId)) {
                keyMap.put(dimensionId, reportData.getDimValList().get(i));
            }
        }
        List<Object> key = new ArrayList<>(keyMap.size() * 2);
        keyMap.forEach((dimId, val) -> {
            key.add(dimId);
            key.add(val);
        });
        return key;
    }

    private static int indexOfDimension(List<TemplateDim> dimList, Long dimensionId) {
        for (int i = 0; i < dimList.size(); i++) {
            if (Objects.equals(dimList.get(i).getDimensionId(), dimensionId)) {
                return i;
            }
        }
        return -1;
    }

    private static BigDecimal sum(List<ReportData> dataList, Function<ReportData, BigDecimal> amtFunction) {
        // Null amounts are skipped, so an empty or all-null list sums to zero.
        return dataList.stream().map(amtFunction).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 期间的明细期间：编报类型有明细期间类型时，为该期间下级中该类型的成员，按开始日期排序；否则为空。
     * A member tree whose members carry no period type gives all descendants.
     */
    private List<PeriodMember> getDetailPeriods(PeriodMember periodMember) {
        // Any missing input gives a new empty list, so a report type without a detail period type
        // has no detail periods.
        if (periodMember == null || reportPeriodType == null || reportPeriodType.getDetailPeriodType() == null) {
            return new ArrayList<>(0);
        }
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        // Only PeriodMember descendants are kept; other member types are dropped.
        List<PeriodMember> childList = periodMember.getAllChildMember().stream()
                .filter(PeriodMember.class::isInstance)
                .map(PeriodMember.class::cast)
                .collect(Collectors.toList());
        List<PeriodMember> detailList = childList.stream()
                .filter(member -> member.getPeriodType() == detailPeriodType)
                .collect(Collectors.toList());
        // e.g. a month whose weeks carry the detail type gives just the weeks. When no descendant
        // has that type, every descendant period is used, whatever its type.
        if (detailList.isEmpty()) {
            detailList = childList;
        }
        // Members without a start date go last.
        detailList.sort(Comparator.comparing(PeriodMember::getStartDate, Comparator.nullsLast(Comparator.naturalOrder())));
        return detailList;
    }

    /**
     * 当前编制期间，即编报期间中的第一个；没有期间时为null。
     */
    @JSONField(serialize = false)
    public PeriodMember getCurrentReportPeriod() {
        return CollectionUtils.isEmpty(periodMemberList) ? null : periodMemberList.get(0);
    }

    /**
     * 当前编制期间的明细期间，编报类型没有明细期间时为空。A new list on every call.
     */
    @JSONField(serialize = false)
    public List<PeriodMember> getCurrentReportPeriodDetail() {
        return getDetailPeriods(getCurrentReportPeriod());
    }

    /**
     * 有明细期间时为当前编制期间的明细期间，否则只有当前编制期间本身。
     */
    @JSONField(serialize = false)
    public List<PeriodMember> getCurrentReportPeriodDetailIfHasDetail() {
        // e.g. a monthly report with weekly detail gives the weeks of its current month. Without
        // detail it gives [current period], and an empty period list gives an empty list.
        List<PeriodMember> detailPeriods = getCurrentReportPeriodDetail();
        if (!detailPeriods.isEmpty()) {
            return detailPeriods;
        }
        List<PeriodMember> result = new ArrayList<>(1);
        if (getCurrentReportPeriod() != null) {
            result.add(getCurrentReportPeriod());
        }
        return result;
    }

    /**
     * 滚动期间是否包含明细期间：取模板中本报表编报类型的设置，模板未设置该编报类型时为false。
     */
    @JSONField(serialize = false)
    public boolean isRollContainsDetail() {
        if (template == null || template.getReportTypeList() == null || reportPeriodType == null) {
            return false;
        }
        // Matches the report type by id; the first match wins.
        return template.getReportTypeList().stream()
                .filter(rt -> Objects.equals(rt.getReportTypeId(), reportPeriodType.getReportPeriodId()))
                .findFirst()
                .map(TemplateReportType::isRollContainsDetail)
                .orElse(false);
    }

    /**
     * 本报表数据所在的全部期间：无明细期间时为编报期间；有明细期间时为当前编制期间的明细期间，
     * 加上滚动期间（滚动期间包含明细期间时为其明细期间）。
     */
    @Override
    @JSONField(serialize = false)
    public List<PeriodMember> getCurrentAllPeriodMembers() {
        if (CollectionUtils.isEmpty(periodMemberList)) {
            return new ArrayList<>(0);
        }
        // Without a detail period type, the report periods are returned as stored, in a new list.
        if (reportPeriodType == null || reportPeriodType.getDetailPeriodType() == null) {
            return new ArrayList<>(periodMemberList);
        }
        // e.g. periods [Jan, Feb, Mar] with weekly detail and roll detail off give Jan's weeks,
        // then Feb and Mar. With roll detail on, Feb and Mar are each replaced by their weeks when
        // they have any. If Jan has no weeks, Jan itself comes first.
        List<PeriodMember> result = new ArrayList<>(getCurrentReportPeriodDetailIfHasDetail());
        boolean rollContainsDetail = isRollContainsDetail();
        // subList(1, size) is safe here because the list is known to be non-empty.
        for (PeriodMember rollPeriod : periodMemberList.subList(1, periodMemberList.size())) {
            List<PeriodMember> rollDetail = rollContainsDetail ? getDetailPeriods(rollPeriod) : new ArrayList<>(0);
            if (rollDetail.isEmpty()) {
                result.add(rollPeriod);
            } else {
                result.addAll(rollDetail);
            }
        }
        return result;
    }

    /**
     * 本报表涉及的全部期间id：编报期间及其数据所在的期间（含明细期间）。
     */
    @JSONField(serialize = false)
    public Set<Long> getAllPeriodMemberIds() {
        // LinkedHashSet drops repeated ids, because without a detail type every report period also
        // comes back from getCurrentAllPeriodMembers. Report periods come first, then the
        // remaining periods in that method's order.
        Set<Long> periodIds = new LinkedHashSet<>(16);
        if (periodMemberList != null) {
            periodMemberList.stream().map(DimMember::getId).forEach(periodIds::add);
        }
        getCurrentAllPeriodMembers().stream().map(DimMember::getId).forEach(periodIds::add);
        return periodIds;
    }

    /**
     * 是否需要按指标拆分报表数据：模板有指标维度且不是明细表。
     */
    public boolean needSplit() {
        return template != null && template.getMetricTplDim() != null
                && template.getTemplateType() != TemplateType.DETAIL;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    @Override
    public ReportTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ReportTemplate template) {
        // Changing the template does not clear a cached index tree or query index.
        this.template = template;
    }

    public Long getParentTemplateId() {
        return parentTemplateId;
    }

    public void setParentTemplateId(Long parentTemplateId) {
        this.parentTemplateId = parentTemplateId;
    }

    @Override
    public List<ReportData> getReportDataList() {
        // Returns the live list: rows added or removed through it change the report, and the index
        // tree and query index must then be cleared.
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        // Replacing the list does not clear the index tree or query index; call clearIndexTree
        // afterwards.
        this.reportDataList = reportDataList;
    }

    @Override
    public ReportPeriodType getReportPeriodType() {
        return reportPeriodType;
    }

    public void setReportPeriodType(ReportPeriodType reportPeriodType) {
        // The detail period type of this value drives every detail period getter; changing it does
        // not clear the caches.
        this.reportPeriodType = reportPeriodType;
    }

    public ReportPeriodType getReferencePeriodType() {
        return referencePeriodType;
    }

    public void setReferencePeriodType(ReportPeriodType referencePeriodType) {
        this.referencePeriodType = referencePeriodType;
    }

    @Override
    public List<PeriodMember> getPeriodMemberList() {
        return periodMemberList;
    }

    public void setPeriodMemberList(List<PeriodMember> periodMemberList) {
        // Order matters: the first entry is taken as the current report period and the rest as
        // rolling periods.
        this.periodMemberList = periodMemberList;
    }

    public PeriodMember getReferencePeriodMember() {
        return referencePeriodMember;
    }

    public void setReferencePeriodMember(PeriodMember referencePeriodMember) {
        this.referencePeriodMember = referencePeriodMember;
    }

    public List<OrgMember> getCompanyMemberList() {
        return companyMemberList;
    }

    public void setCompanyMemberList(List<OrgMember> companyMemberList) {
        this.companyMemberList = companyMemberList;
    }

    public ReportPlanType getReportPlanType() {
        return reportPlanType;
    }

    public void setReportPlanType(ReportPlanType reportPlanType) {
        this.reportPlanType = reportPlanType;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public ReportProcessStatus getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(ReportProcessStatus processStatus) {
        this.processStatus = processStatus;
    }

    public ReportPlanChangeStatus getChangeStatus() {
        return changeStatus;
    }

    public void setChangeStatus(ReportPlanChangeStatus changeStatus) {
        this.changeStatus = changeStatus;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    public Boolean getInitFlag() {
        return initFlag;
    }

    public void setInitFlag(Boolean initFlag) {
        this.initFlag = initFlag;
    }

    public Long getAttachId() {
        return attachId;
    }

    public void setAttachId(Long attachId) {
        this.attachId = attachId;
    }

    public Long getInformantErId() {
        return informantErId;
    }

    public void setInformantErId(Long informantErId) {
        this.informantErId = informantErId;
    }

    public String getInformanStr() {
        return informanStr;
    }

    public void setInformanStr(String informanStr) {
        this.informanStr = informanStr;
    }

    public Long getAuditErId() {
        return auditErId;
    }

    public void setAuditErId(Long auditErId) {
        this.auditErId = auditErId;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    public Map<Object, BigDecimal> getExchangeRateMap() {
        return exchangeRateMap;
    }

    public void setExchangeRateMap(Map<Object, BigDecimal> exchangeRateMap) {
        // A null map is allowed: getExchangeRate then returns 1, and addExchangeRate creates a new
        // map.
        this.exchangeRateMap = exchangeRateMap;
    }

    /**
     * 记录币别的折算汇率，同一币别再次记录时覆盖。
     */
    public void addExchangeRate(Long currencyId, BigDecimal rate) {
        if (exchangeRateMap == null) {
            exchangeRateMap = new HashMap<>(8);
        }
        // The map is typed by Object and the key stored here is the boxed Long, so lookups must
        // also use a Long to match.
        exchangeRateMap.put(currencyId, rate);
    }

    /**
     * 币别的折算汇率；没有记录时为1，即金额不折算。
     */
    public BigDecimal getExchangeRate(Long currencyId) {
        if (exchangeRateMap == null) {
            return BigDecimal.ONE;
        }
        // e.g. with {1: 7.1} recorded, currency 1 gives 7.1 and any other currency gives 1; a
        // currency recorded with a null rate gives null.
        return exchangeRateMap.getOrDefault(currencyId, BigDecimal.ONE);
    }
}
