/*
 * Builds the template calc model from the report template: page dimension cells in row 0, then
 * either a detail column header tree or fixed column and row header trees with positions and
 * spans. For fixed tables, dimensions are sorted by level and expanded into member trees with
 * summary nodes, remark columns are appended, and detail periods are inserted. Then offsets are
 * taken from tree depths, rows and columns are assigned, and virtual padding nodes are removed
 * with their spans merged into the parents. colOffset and rowOffset are set in execute before
 * positioning reads them. reportModel is stored so the detail builder can attach its column tree,
 * and getFixedDimList can add the metric dimension to the template's column list.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcVirtualTreeNode;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

/**
 * 根据报表模板构建模板计算模型（ReportModel.templateModel）：
 * 1、页面维度：每个页面维度一个单元格，值取默认显示成员（无则取范围内第一个成员）；
 * 2、固定表：按层级把列维度、行维度构建成维度树（外层维度为父节点，成员平铺，含合计的维度追加合计节点），
 *    列树在表头区域（从第0行起），行树在行头区域（从第0列起），再定位行列并计算合并信息；
 * 3、明细表：每个维度一列（维度名称为表头），平铺展开的维度其成员为下一级表头，没有行维度。
 * 有明细期间的期间维度会在期间成员下增加明细期间一级；为使各叶子对齐而补充的虚拟节点在定位后移除，其所占行列并入父节点。
 */
public class ReportTemplateBuildV2Action implements IReportDataProcessAction {

    /**
     * Source of the dimensions used for the member index and for must-input flags on detail
     * headers.
     */
    protected FundPlanSystem system;

    /**
     * Supplies the template, the report period type and the data rows checked by isSplitByMetric.
     */
    protected ReportDataSource report;

    /**
     * Set at the start of execute; buildDetailColDimValListForTree writes the column tree through
     * it, so it only works after execute has set it.
     */
    protected ReportModel reportModel;

    /**
     * 体系全部维度成员，按成员id索引
     */
    protected Map<Long, DimMember> dimMemberMap;

    /**
     * 需要按成员层级缩进显示的维度类型
     */
    protected List<DimensionType> needLevelShowDimList;

    /**
     * 行维度占用的列数（列维度从该列开始）
     */
    protected int colOffset;

    /**
     * 列维度占用的行数（行维度从该行开始）
     */
    protected int rowOffset;

    public ReportTemplateBuildV2Action(FundPlanSystem system, ReportDataSource report) {
        // With an empty list, no dimension gets level-based indentation.
        this(system, report, Collections.emptyList());
    }

    public ReportTemplateBuildV2Action(FundPlanSystem system, ReportDataSource report, List<DimensionType> needLevelShowDimList) {
        this.system = system;
        this.report = report;
        this.needLevelShowDimList = needLevelShowDimList == null ? Collections.emptyList() : needLevelShowDimList;
        // Members with duplicate ids keep the first one met, and null member lists and members are
        // skipped.
        this.dimMemberMap = system.getDimList().stream()
                .filter(dimension -> dimension.getAllDimMemberList() != null)
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(DimMember::getId, o -> o, (a, b) -> a));
    }

    @Override
    public void execute(ReportModel reportModel) {
        this.reportModel = reportModel;
        ReportCalcModel templateModel = new ReportCalcModel();
        // The template model is attached before building so the detail builder can reach it
        // through reportModel.
        reportModel.setTemplateModel(templateModel);
        // An existing list is kept; a null list is replaced by an empty one so later steps can add
        // to it.
        if (reportModel.getReportCalcModelList() == null) {
            reportModel.setReportCalcModelList(new ArrayList<>(1));
        }
        ReportTemplate template = report.getTemplate();
        templateModel.setPageDimValList(buildPageDimValList(template));

        if (template.getTemplateType() == TemplateType.DETAIL) {
            // Detail leaves are numbered from column 0; the rowOffset field is not used on this
            // path.
            this.colOffset = 0;
            List<ReportCalcVal> colDimValList = buildDetailColDimValListForTree(template.getColDimList());
            templateModel.setColDimValList(colDimValList);
            templateModel.setColOffset(0);
            // Data rows start one below the deepest header row; e.g. headers ending at row 1 give
            // row offset 2, and no header cells give 0.
            templateModel.setRowOffset(colDimValList.stream().mapToInt(ReportCalcVal::getEndRow).max().orElse(-1) + 1);
            return;
        }

        List<TemplateDim> colDimList = getFixedDimList(template, DimLocation.COL);
        List<TemplateDim> rowDimList = getFixedDimList(template, DimLocation.ROW);

        ReportCalcValTreeNode colRoot = buildFixedDimTree(colDimList, DimLocation.COL);
        // Remark columns are added before depths and positions are computed, so each gets its own
        // leaf column.
        addRemarkNodes(colRoot, template);
        ReportCalcValTreeNode rowRoot = buildFixedDimTree(rowDimList, DimLocation.ROW);

        // 行头占用的列数即列头的起始列，列头占用的行数即行头的起始行
        this.colOffset = getDepth(rowRoot);
        // Depths include virtual padding and remark nodes; e.g. a column tree three levels deep
        // puts the first row header at row 3.
        this.rowOffset = getDepth(colRoot);

        // Positions are assigned before virtual nodes are removed, because removal adds each
        // virtual node's span to its parent.
        rebuildRowColInfo(colRoot, DimLocation.COL);
        removeVirtualNodeAndRebuildRowColSpan(colRoot, DimLocation.COL);
        rebuildRowColInfo(rowRoot, DimLocation.ROW);
        removeVirtualNodeAndRebuildRowColSpan(rowRoot, DimLocation.ROW);

        templateModel.setColTree(new ReportCalcTree(colRoot));
        templateModel.setRowTree(new ReportCalcTree(rowRoot));
        templateModel.setColDimValList(colRoot.getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList()));
        templateModel.setRowDimValList(rowRoot.getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList()));
        templateModel.setColOffset(this.colOffset);
        templateModel.setRowOffset(this.rowOffset);
    }

    /**
     * 页面维度单元格：仅模板的页面维度，与页面维度成员组合一一对应（引入按页面维度成员匹配页签，表头按顺序对应页面维度）
     */
    protected List<ReportCalcVal> buildPageDimValList(ReportTemplate template) {
        // A null page dimension list gives no page cells.
        List<TemplateDim> pageDimList = template.getPageDimList() == null ? Collections.emptyList() : template.getPageDimList();
        List<ReportCalcVal> pageDimValList = new ArrayList<>(pageDimList.size());
        int col = 0;
        for (TemplateDim pageDim : pageDimList) {
            // The default display member wins, then the first member in scope; otherwise both
            // value and display stay null.
            Long memberId = pageDim.getDefaultDisplayMember();
            if (memberId == null && EmptyUtil.isNoEmpty(pageDim.getMemberScope())) {
                memberId = pageDim.getMemberScope().get(0);
            }
            // Page cells take one column each in template order, all in row 0.
            pageDimValList.add(createPageDimVal(pageDim, memberId, col++));
        }
        return pageDimValList;
    }

    /**
     * 构建页面维度单元格
     */
    protected ReportCalcVal createPageDimVal(TemplateDim pageDim, Long memberId, int col) {
        ReportCalcVal pageDimVal = new ReportCalcVal();
        pageDimVal.setDimensionId(pageDim.getDimensionId());
        pageDimVal.setDimensionName(pageDim.getDimensionName());
        pageDimVal.setValue(memberId);
        DimMember member = memberId == null ? null : dimMemberMap.get(memberId);
        pageDimVal.setDisplayVal(member == null ? null : member.getName());
        pageDimVal.setRow(0);
        pageDimVal.setCol(col);
        pageDimVal.setRowSpan(1);
        pageDimVal.setColSpan(1);
        pageDimVal.setMetric(pageDim.getDimType() == DimensionType.METRIC);
        ReportValueType valueType = new ReportValueType();
        valueType.setReportCellType(ReportCellType.TEXT);
        pageDimVal.setValueType(valueType);
        return pageDimVal;
    }

    /**
     * 固定表某个位置上的维度，按层级排序；未放在行、列、页面上的多成员指标维度作为最内层列维度。
     * 数据已按指标拆分时该指标维度同时放入模板的列维度（层级在其他列维度之后）：按模板页面、行、列维度建立的索引树
     * 与保存时按模板维度组装的数据（ReportManageService.setInitFlagIfNeed）都含指标维度，各指标列取各自指标的数据
     */
    protected List<TemplateDim> getFixedDimList(ReportTemplate template, DimLocation location) {
        List<TemplateDim> dimList = location == DimLocation.COL ? template.getColDimList() : template.getRowDimList();
        // Null entries are skipped, and sorting is by level, then by sequence within a level.
        List<TemplateDim> result = dimList == null ? new ArrayList<>(4) : dimList.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingInt(TemplateDim::getLevel).thenComparingInt(TemplateDim::getSequence))
                .collect(Collectors.toList());
        TemplateDim metricTplDim = template.getMetricTplDim();
        // The metric dimension is appended only on the column side, and only when it is not placed
        // on a page, row or column and its scope has more than one member; e.g. three metrics
        // become three innermost columns under each outer column.
        if (location == DimLocation.COL && metricTplDim != null && !isLocated(template, metricTplDim)
                && metricTplDim.getMemberScope() != null && metricTplDim.getMemberScope().size() > 1) {
            if (isSplitByMetric()) {
                // Its level becomes one past the deepest column level; e.g. column levels 1 and 2
                // give the metric level 3.
                metricTplDim.setLevel(result.stream().mapToInt(TemplateDim::getLevel).max().orElse(0) + 1);
                // The template's list is copied before adding, so the original list object stays
                // as it was.
                List<TemplateDim> colDimList = dimList == null ? new ArrayList<>(1) : new ArrayList<>(dimList);
                colDimList.add(metricTplDim);
                // After this the template lists the metric dimension as a column dimension, so a
                // later isLocated call finds it and it is not appended twice.
                template.setColDimList(colDimList);
            }
            result.add(metricTplDim);
        }
        return result;
    }

    /**
     * 报表数据是否已按指标拆分（非辅助数据带指标维度值）
     */
    private boolean isSplitByMetric() {
        List<ReportData> dataList = report.getReportDataList();
        // True when any non-auxiliary row carries a metric dimension value.
        return dataList != null && dataList.stream()
                .anyMatch(data -> !data.isAuxiliaryInfo() && data.getDimValByDimType(DimensionType.METRIC) != null);
    }

    private boolean isLocated(ReportTemplate template, TemplateDim dim) {
        List<TemplateDim> locatedDims = new ArrayList<>(8);
        Optional.ofNullable(template.getPageDimList()).ifPresent(locatedDims::addAll);
        Optional.ofNullable(template.getRowDimList()).ifPresent(locatedDims::addAll);
        Optional.ofNullable(template.getColDimList()).ifPresent(locatedDims::addAll);
        // Matching is by dimension id, not by object identity.
        return locatedDims.stream().anyMatch(item -> Objects.equals(item.getDimensionId(), dim.getDimensionId()));
    }

    /**
     * 固定表的维度树：外层维度的每个成员（及合计节点）下构建内层维度，再处理明细期间
     */
    protected ReportCalcValTreeNode buildFixedDimTree(List<TemplateDim> dimList, DimLocation location) {
        ReportCalcValTreeNode root = new ReportCalcValTreeNode();
        // An empty dimension list gives a bare root, whose depth 0 makes the matching offset 0.
        if (EmptyUtil.isEmpty(dimList)) {
            return root;
        }
        buildReportDimTree(dimList, 0, 1, root, null, location, 0);
        // Detail periods are added only after the full tree exists, since they go under the period
        // nodes built above.
        addVirtualNodeForPeriodHasDetailIfNeed(root, dimList, location);
        replaceDetailPeriodWithVirtualNode(root, dimList, location);
        return root;
    }

    /**
     * 构建维度树
     *
     * @param dimList      按层级排序的维度
     * @param dimIndex     当前构建的维度下标
     * @param level        当前节点在树中的深度（从1开始）
     * @param parentNode   父节点
     * @param parentMember 为空时构建维度范围内的顶层成员；平铺展开的维度按成员层级嵌套时为上级成员
     * @param location     维度位置
     * @param memberLevel  成员的显示层级
     */
    protected void buildReportDimTree(List<TemplateDim> dimList, int dimIndex, int level, ReportCalcValTreeNode parentNode,
                                      DimMember parentMember, DimLocation location, int memberLevel) {
        if (dimIndex >= dimList.size()) {
            return;
        }
        TemplateDim dim = dimList.get(dimIndex);
        // A null scope gives no member nodes and, by the empty-scope check below, no summary node.
        List<Long> memberScope = dim.getMemberScope() == null ? Collections.emptyList() : dim.getMemberScope();
        Set<Long> scopeSet = new LinkedHashSet<>(memberScope);
        // Expanded dimensions are nested by member hierarchy except on rows, where members stay
        // flat and may only be indented.
        boolean nested = dim.isExpand() && location != DimLocation.ROW;
        for (Long memberId : memberScope) {
            DimMember member = dimMemberMap.get(memberId);
            // Scope ids missing from the member index are skipped.
            if (member == null) {
                continue;
            }
            DimMember scopeParent = getScopeParent(member, scopeSet);
            // For example, with scope [A, A1, A2, B] where A1 and A2 are under A, the top call
            // builds A and B, and A's recursion builds A1 and A2.
            if (nested && !Objects.equals(scopeParent, parentMember)) {
                // 按成员层级嵌套时，只构建当前上级成员的直接下级
                continue;
            }
            ReportCalcValTreeNode node = createMemberNode(dim, member);
            if (nested) {
                // Nested nodes get their nesting depth as level; flat members are indented by
                // scope depth only for listed dimension types, otherwise their level stays
                // untouched.
                node.setLevel(memberLevel);
            } else if (needLevelShowDimList.contains(dim.getDimType())) {
                node.setLevel(getScopeDepth(member, scopeSet));
            }
            parentNode.addChild(node);
            // A member with children in scope becomes a group header: the same dimension recurses
            // with it as parent, and inner dimensions are built only under its leaf members.
            if (nested && memberScope.stream().map(dimMemberMap::get).filter(Objects::nonNull)
                    .anyMatch(child -> Objects.equals(getScopeParent(child, scopeSet), member))) {
                // 有下级成员的成员只作为分组表头，维度值由下级成员提供
                node.setSkipVal(true);
                buildReportDimTree(dimList, dimIndex, level + 1, node, member, location, memberLevel + 1);
                continue;
            }
            // The next dimension starts fresh under this member, with no parent member and member
            // level 0.
            buildReportDimTree(dimList, dimIndex + 1, level + 1, node, null, location, 0);
        }
        // 含合计的维度在同级最后追加合计节点，位于第一层时为总合计。模板层级在第一层之后的维度（如多维分析统计维度下的组织）
        // 因外层维度缺省而位于第一层时不追加：其小计即整表合计，由该报表的汇总处理追加（MultiSumReportSummaryProcessAction）
        if ((dim.isIncludeSum() || dim.isIncludeSubSum()) && parentMember == null && !memberScope.isEmpty()
                && (level > 1 || dim.getLevel() <= 1)) {
            // The node is added only where the dimension's recursion starts (no parent member), so
            // nested groups get no subtotal of their own; at tree depth 1 it is labelled as the
            // total, deeper down as a subtotal.
            ReportCalcValTreeNode sumNode = createSummaryNode(dim, level == 1);
            parentNode.addChild(sumNode);
            // Inner dimensions are built under the summary node too, so the sum row or column
            // crosses every inner member.
            buildReportDimTree(dimList, dimIndex + 1, level + 1, sumNode, null, location, 0);
            if (level == 1) {
                // Only the depth-1 summary node is flagged as the total summary.
                sumNode.setTotalSummary(true);
            }
        }
    }

    /**
     * 成员节点：维度id、成员名称及成员id
     */
    protected ReportCalcValTreeNode createMemberNode(TemplateDim dim, DimMember member) {
        ReportCalcValTreeNode node = new ReportCalcValTreeNode();
        node.setDimensionId(dim.getDimensionId());
        node.setDimensionName(dim.getDimensionName());
        node.setDisplayVal(member.getName());
        node.setValue(member.getId());
        // Header cells are never editable.
        node.setEnable(false);
        if (dim.getDimType() == DimensionType.METRIC) {
            node.setMetric(true);
        }
        return node;
    }

    /**
     * 合计节点：不带维度成员，单元格的维度信息中不含该维度
     */
    protected ReportCalcValTreeNode createSummaryNode(TemplateDim dim, boolean isTotal) {
        // No member value is set, so a summary header carries a dimension id but no member id.
        ReportCalcValTreeNode sumNode = new ReportCalcValTreeNode();
        sumNode.setDimensionId(dim.getDimensionId());
        sumNode.setDimensionName(dim.getDimensionName());
        sumNode.setDisplayVal(isTotal
                ? ResManager.loadKDString("合计", "ReportTemplateBuildV2Action_0", "tmc-fpm-business", new Object[0])
                : ResManager.loadKDString("小计", "ReportTemplateBuildV2Action_1", "tmc-fpm-business", new Object[0]));
        sumNode.setSummary(true);
        sumNode.setEnable(false);
        return sumNode;
    }

    /**
     * 成员在维度范围内最近的上级成员，没有时为 null
     */
    private DimMember getScopeParent(DimMember member, Set<Long> scopeSet) {
        // Walks up the ancestors, skipping those outside the scope; e.g. scope {A, A1a} with A1a
        // under A1 under A gives A.
        DimMember parent = member.getParent();
        while (parent != null) {
            if (scopeSet.contains(parent.getId())) {
                return parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * 成员在维度范围内的层级深度，顶层成员为0
     */
    private int getScopeDepth(DimMember member, Set<Long> scopeSet) {
        // Counts in-scope ancestors; e.g. scope {A, A1a} gives A1a a depth of 1 and A a depth of
        // 0.
        int depth = 0;
        DimMember parent = getScopeParent(member, scopeSet);
        while (parent != null) {
            depth++;
            parent = getScopeParent(parent, scopeSet);
        }
        return depth;
    }

    /**
     * 固定表显示备注时，在列头最后为每个补充信息字段增加一列备注
     */
    protected void addRemarkNodes(ReportCalcValTreeNode colRoot, ReportTemplate template) {
        // Remark columns appear only when remarks are visible and fields are configured.
        if (!template.isRemarkVisible() || EmptyUtil.isEmpty(template.getRemarkEntityList())) {
            return;
        }
        for (AuxiliaryField auxiliaryField : template.getRemarkEntityList()) {
            ReportCalcValTreeNode remarkNode = new ReportCalcValTreeNode();
            remarkNode.setDimensionId(auxiliaryField.getId());
            // A field with an empty name takes the template's remark name.
            String name = EmptyUtil.isNoEmpty(auxiliaryField.getName()) ? auxiliaryField.getName() : template.getRemarkName();
            remarkNode.setDimensionName(name);
            remarkNode.setDisplayVal(name);
            remarkNode.setUseType(auxiliaryField.getUseType());
            remarkNode.setRemark(true);
            remarkNode.setEnable(false);
            // Appended after all dimension nodes, so remark columns are the rightmost.
            colRoot.addChild(remarkNode);
        }
    }

    /**
     * 明细表列头：每个可见维度一列，平铺展开的维度其成员为下一级；各列补齐到同一深度
     */
    protected List<ReportCalcVal> buildDetailColDimValListForTree(List<TemplateDim> dimList) {
        ReportCalcValTreeNode colRoot = new ReportCalcValTreeNode();
        // When two system dimensions share an id, the first is kept.
        Map<Long, Dimension> systemDimMap = system.getDimList().stream()
                .collect(Collectors.toMap(Dimension::getId, o -> o, (a, b) -> a));
        // Only the first expanded dimension that is not a virtual dimension has its member tree
        // built; that subtree becomes the children of the expanded header below.
        Optional<TemplateDim> expandOptional = dimList.stream().filter(dim -> !dim.isViDim())
                .filter(TemplateDim::isExpand).findFirst();
        int maxDepth = 1;
        List<ReportCalcValTreeNode> expandChildren = Collections.emptyList();
        if (expandOptional.isPresent()) {
            ReportCalcValTreeNode node = new ReportCalcValTreeNode();
            // The tree is built under a temporary node and its children are taken from there;
            // maxDepth becomes 1 plus that depth, e.g. flat months give depth 1 and so maxDepth 2.
            buildReportDimTree(Collections.singletonList(expandOptional.get()), 0, 1, node, null, DimLocation.COL, 0);
            expandChildren = node.getChildren() == null ? Collections.emptyList() : new ArrayList<>(node.getChildren());
            maxDepth += getDepth(node);
        }
        for (TemplateDim currDim : dimList) {
            if (currDim.isViDim()) {
                continue;
            }
            // Expanded dimensions are kept even when not visible, while other hidden dimensions
            // get no column.
            if (!currDim.isExpand() && !currDim.isVisible()) {
                continue;
            }
            Dimension dimension = systemDimMap.get(currDim.getDimensionId());
            ReportCalcValTreeNode treeNode = new ReportCalcValTreeNode();
            treeNode.setDimensionName(currDim.getDimensionName());
            treeNode.setDimensionId(currDim.getDimensionId());
            treeNode.setDisplayVal(currDim.getDimensionName());
            treeNode.setValue(currDim.getDimensionId());
            // Must-input dimensions show the mandatory display type on their header.
            if (dimension != null && dimension.isMustInput()) {
                treeNode.setDisplayType(DisplayTypeEnum.MUSTRECORD);
            }
            // 列头为文本；往来单位类型列的列头记录其可选类型，供单元格修改时显示
            ReportValueType headerValueType = new ReportValueType();
            // Headers default to text; the counterparty type header instead carries the option map
            // used by getDetailColValueType.
            headerValueType.setReportCellType(ReportCellType.TEXT);
            if (currDim.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE) {
                headerValueType.setReportCellType(ReportCellType.MUTI_BASE_DATA);
                headerValueType.setValue(getConnterpartyTypeMap());
            }
            treeNode.getCalcVal().setValueType(headerValueType);
            // The skip flag marks headers that carry no value of their own: the plan amount column
            // and expanded headers.
            if (currDim.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                treeNode.setSkipVal(true);
            }
            if (currDim.isExpand()) {
                treeNode.setSkipVal(true);
                for (ReportCalcValTreeNode child : expandChildren) {
                    treeNode.addChild(child);
                }
            } else {
                // Other columns are padded with virtual children down to maxDepth, so after
                // removal their header spans every header row; e.g. maxDepth 2 adds one virtual
                // child and the header ends with rowSpan 2.
                createChildren(treeNode, maxDepth, 1);
            }
            colRoot.addChild(treeNode);
        }
        // Detail periods are inserted only when the expanded dimension is a period dimension.
        if (expandOptional.isPresent() && expandOptional.get().getDimType() == DimensionType.PERIOD) {
            TemplateDim expandDim = expandOptional.get();
            // 展开的期间成员位于第二层，明细期间体现在下一级
            expandDim.setLevel(expandDim.getLevel() + 1);
            // The level is restored right after these two calls, so the template dimension keeps
            // its original level.
            addVirtualNodeForPeriodHasDetailIfNeed(colRoot, Collections.singletonList(expandDim), DimLocation.COL);
            replaceDetailPeriodWithVirtualNode(colRoot, Collections.singletonList(expandDim), DimLocation.COL);
            expandDim.setLevel(expandDim.getLevel() - 1);
        }
        // Rows and columns are assigned first, then the virtual padding is removed and its rows
        // merged into the headers.
        rebuildRowColInfo(colRoot, DimLocation.COL);
        removeVirtualNodeAndRebuildRowColSpan(colRoot, DimLocation.COL);
        // The detail branch of execute does not set a column tree itself, so it is set here.
        reportModel.getTemplateModel().setColTree(new ReportCalcTree(colRoot));
        return colRoot.getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());
    }

    /**
     * 往来单位类型的可选项：显示名称到类型标识
     */
    protected Map<String, Object> getConnterpartyTypeMap() {
        // The enum's extension value is parsed as a JSON array of objects with "key" and "value";
        // the map goes from value to key, and a repeated value keeps the last key.
        List<JSONObject> extValList = JSONArray.parseArray(DetailDimType.CONNTERPARTY_TYPE.getExtVal().toString(), JSONObject.class);
        Map<String, Object> extMap = new HashMap<>(extValList.size());
        for (JSONObject o : extValList) {
            extMap.put(o.getString("value"), o.getString("key"));
        }
        return extMap;
    }

    /**
     * 在节点下补充虚拟子节点直到指定深度，使表头各列对齐；虚拟节点移除后其所占行并入该节点
     *
     * @param treeNode 节点
     * @param maxDepth 目标深度
     * @param depth    节点当前深度
     */
    protected void createChildren(ReportCalcValTreeNode treeNode, int maxDepth, int depth) {
        ReportCalcValTreeNode parent = treeNode;
        // Adds maxDepth minus depth nodes in a chain; e.g. depth 1 and maxDepth 3 add two, and
        // depth at or past maxDepth adds none.
        for (int currDepth = depth; currDepth < maxDepth; currDepth++) {
            ReportCalcVirtualTreeNode virtualNode = new ReportCalcVirtualTreeNode();
            parent.addChild(virtualNode);
            parent = virtualNode;
        }
    }

    /**
     * 获取维度列表中包含明细期间的期间维度：报表编报类型有明细期间类型，且期间维度范围内有成员含该类型的明细期间
     */
    protected Optional<TemplateDim> getPeriodDimContainDetail(ReportCalcValTreeNode root, List<TemplateDim> dimList, DimLocation location) {
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        // Without a detail period type, or with an empty tree, no dimension qualifies.
        if (reportPeriodType == null || reportPeriodType.getDetailPeriodType() == null || EmptyUtil.isEmpty(root.getChildren())) {
            return Optional.empty();
        }
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        return dimList.stream()
                .filter(dim -> dim.getDimType() == DimensionType.PERIOD)
                .filter(dim -> dim.getLocation() == null || dim.getLocation() == location)
                .filter(dim -> dim.getMemberScope() != null && dim.getMemberScope().stream()
                        .map(dimMemberMap::get)
                        .filter(Objects::nonNull)
                        .anyMatch(member -> !getDetailPeriods(member, detailPeriodType).isEmpty()))
                .findFirst();
    }

    /**
     * 期间成员含明细期间时，在期间节点下增加明细期间一级（期间节点只作为分组表头，编报类型汇总时增加合计列）；
     * 不含明细期间的期间节点（含合计节点）下增加虚拟节点，使其下级与明细期间对齐。
     */
    protected void addVirtualNodeForPeriodHasDetailIfNeed(ReportCalcValTreeNode root, List<TemplateDim> dimList, DimLocation location) {
        Optional<TemplateDim> periodDimOptional = getPeriodDimContainDetail(root, dimList, location);
        if (!periodDimOptional.isPresent()) {
            return;
        }
        TemplateDim periodDim = periodDimOptional.get();
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        Long currentPeriodId = null;
        // For sources that are not a Report, the current period stays null and rollContainsDetail
        // stays true, so every period member shows its details.
        boolean rollContainsDetail = true;
        if (report instanceof Report) {
            List<PeriodMember> periodMemberList = ((Report) report).getPeriodMemberList();
            // The first period member of the report is treated as the current period.
            currentPeriodId = EmptyUtil.isEmpty(periodMemberList) ? null : periodMemberList.get(0).getId();
            rollContainsDetail = ((Report) report).isRollContainsDetail();
        }
        // Period nodes are searched among the children of nodes at depth level minus 1, that is,
        // at the tree depth equal to the dimension's level.
        for (ReportCalcValTreeNode parentNode : getNodesAtDepth(root, periodDim.getLevel() - 1)) {
            if (EmptyUtil.isEmpty(parentNode.getChildren())) {
                continue;
            }
            for (ReportCalcValTreeNode periodNode : new ArrayList<>(parentNode.getChildren())) {
                if (!Objects.equals(periodNode.getCalcVal().getDimensionId(), periodDim.getDimensionId())) {
                    continue;
                }
                List<ReportCalcValTreeNode> oldChildren = periodNode.getChildren() == null
                        ? Collections.emptyList() : new ArrayList<>(periodNode.getChildren());
                DimMember member = periodNode.getValue() instanceof Long ? dimMemberMap.get((Long) periodNode.getValue()) : null;
                // Summary nodes and unknown members never expand; when rolling excludes details,
                // only the current period expands, e.g. in a rolling report only its first period
                // gets detail columns.
                boolean showDetail = member != null && !periodNode.isSummary()
                        && (rollContainsDetail || currentPeriodId == null || Objects.equals(currentPeriodId, member.getId()));
                List<PeriodMember> detailPeriods = showDetail ? getDetailPeriods(member, detailPeriodType) : Collections.emptyList();
                // The old children are detached here and re-attached under the virtual node, or
                // copied under each detail node.
                periodNode.setChildren(null);
                // A period without details gets a virtual node between itself and its old
                // children, so every period branch has the same depth; after positioning, the
                // virtual node's rows merge into the period node.
                if (detailPeriods.isEmpty()) {
                    ReportCalcVirtualTreeNode virtualNode = new ReportCalcVirtualTreeNode();
                    periodNode.addChild(virtualNode);
                    oldChildren.forEach(virtualNode::addChild);
                    continue;
                }
                periodNode.setSkipVal(true);
                for (PeriodMember detailPeriod : detailPeriods) {
                    ReportCalcValTreeNode detailNode = createMemberNode(periodDim, detailPeriod);
                    periodNode.addChild(detailNode);
                    // Each detail period gets its own deep copy of the old subtree, so no node
                    // object is shared between branches.
                    oldChildren.forEach(child -> detailNode.addChild(copyNode(child)));
                }
                // When the period type sums, a subtotal node is added after the detail periods and
                // carries its own copy of the subtree.
                if (reportPeriodType.isSum()) {
                    ReportCalcValTreeNode sumNode = createSummaryNode(periodDim, false);
                    periodNode.addChild(sumNode);
                    oldChildren.forEach(child -> sumNode.addChild(copyNode(child)));
                    sumNode.setSummary(true);
                }
            }
        }
    }

    /**
     * 用虚拟节点替换明细期间，默认不替换，由需要的场景覆盖
     */
    protected void replaceDetailPeriodWithVirtualNode(ReportCalcValTreeNode colRoot, List<TemplateDim> dimList, DimLocation location) {
    }

    /**
     * 定位行列及合并信息。
     * 列树：深度为d的节点在第 d-1 行，叶子从列偏移开始依次占一列，叶子的跨行延伸到最深一行，父节点跨其全部叶子列；
     * 行树：深度为d的节点在第 d-1 列，叶子从行偏移开始依次占一行，叶子的跨列延伸到最深一列，父节点跨其全部叶子行。
     */
    protected void rebuildRowColInfo(ReportCalcValTreeNode root, DimLocation location) {
        if (EmptyUtil.isEmpty(root.getChildren())) {
            return;
        }
        // maxDepth is measured with virtual nodes still in place, so leaves span down to the
        // deepest padded level.
        int maxDepth = getDepth(root);
        // A one-element array acts as a counter shared by the whole recursion; it starts at the
        // row offset for row trees and at the column offset for column trees, e.g. colOffset 2
        // puts the first column leaf at column 2.
        int[] leafIndex = new int[]{location == DimLocation.ROW ? rowOffset : colOffset};
        for (ReportCalcValTreeNode child : root.getChildren()) {
            rebuildRowColInfo(child, 1, maxDepth, location, leafIndex);
        }
    }

    private void rebuildRowColInfo(ReportCalcValTreeNode node, int depth, int maxDepth, DimLocation location, int[] leafIndex) {
        boolean isCol = location != DimLocation.ROW;
        if (EmptyUtil.isEmpty(node.getChildren())) {
            // Leaves are numbered in depth-first order, one column or row each.
            int index = leafIndex[0]++;
            // The leaf extends to the deepest level; e.g. maxDepth 3 and a leaf at depth 1 give a
            // span of 3.
            int span = maxDepth - depth + 1;
            if (isCol) {
                node.setRow(depth - 1);
                node.setCol(index);
                node.setRowSpan(span);
                node.setColSpan(1);
            } else {
                node.setCol(depth - 1);
                node.setRow(index);
                node.setColSpan(span);
                node.setRowSpan(1);
            }
            node.setLeafChildCnt(0);
            return;
        }
        int leafCnt = 0;
        for (ReportCalcValTreeNode child : node.getChildren()) {
            rebuildRowColInfo(child, depth + 1, maxDepth, location, leafIndex);
            // Each leaf child counts as one, and an inner child adds the leaf count it has just
            // computed.
            leafCnt += EmptyUtil.isEmpty(child.getChildren()) ? 1 : child.getLeafChildCnt();
        }
        // The parent starts at its first child's position and spans all its leaves; e.g. leaves at
        // columns 2, 3 and 4 give column 2 with a column span of 3.
        ReportCalcValTreeNode first = node.getChildren().get(0);
        if (isCol) {
            node.setRow(depth - 1);
            node.setCol(first.getCol());
            node.setRowSpan(1);
            node.setColSpan(leafCnt);
        } else {
            node.setCol(depth - 1);
            node.setRow(first.getRow());
            node.setColSpan(1);
            node.setRowSpan(leafCnt);
        }
        node.setLeafChildCnt(leafCnt);
    }

    /**
     * 移除虚拟节点：其下级挂到父节点上，其所占的行（列树）或列（行树）并入父节点
     */
    protected void removeVirtualNodeAndRebuildRowColSpan(ReportCalcValTreeNode root, DimLocation location) {
        if (EmptyUtil.isEmpty(root.getChildren())) {
            return;
        }
        // Children are handled first, so nested virtual nodes are already gone and their spans
        // merged before this node's virtual children are processed.
        for (ReportCalcValTreeNode child : new ArrayList<>(root.getChildren())) {
            removeVirtualNodeAndRebuildRowColSpan(child, location);
        }
        List<ReportCalcValTreeNode> newChildren = new ArrayList<>(root.getChildren().size());
        int extendSpan = 0;
        for (ReportCalcValTreeNode child : root.getChildren()) {
            if (child instanceof ReportCalcVirtualTreeNode) {
                // The largest span among virtual children is added to the parent: the column span
                // in a row tree, the row span in a column tree. E.g. a header with rowSpan 1 over
                // a virtual child with rowSpan 1 ends with rowSpan 2.
                extendSpan = Math.max(extendSpan, location == DimLocation.ROW ? child.getColSpan() : child.getRowSpan());
                if (child.getChildren() != null) {
                    // The virtual node's own children take its place under this node.
                    newChildren.addAll(child.getChildren());
                }
            } else {
                newChildren.add(child);
            }
        }
        if (extendSpan > 0) {
            if (location == DimLocation.ROW) {
                root.setColSpan(root.getColSpan() + extendSpan);
            } else {
                root.setRowSpan(root.getRowSpan() + extendSpan);
            }
        }
        // An empty child list becomes null, so the node counts as a leaf in later empty checks.
        root.setChildren(newChildren.isEmpty() ? null : newChildren);
        // Lifted children are re-pointed at their new parent, since the path walks in the
        // structure build follow parent links.
        newChildren.forEach(child -> child.setParent(root));
    }

    /**
     * 树的深度（根节点为0）
     */
    protected int getDepth(ReportCalcValTreeNode node) {
        // A leaf has depth 0, and a node whose children are all leaves has depth 1.
        if (EmptyUtil.isEmpty(node.getChildren())) {
            return 0;
        }
        int maxChildDepth = 0;
        for (ReportCalcValTreeNode child : node.getChildren()) {
            maxChildDepth = Math.max(maxChildDepth, getDepth(child));
        }
        return maxChildDepth + 1;
    }

    /**
     * 指定深度上的全部节点，深度0为根节点
     */
    protected List<ReportCalcValTreeNode> getNodesAtDepth(ReportCalcValTreeNode root, int depth) {
        // Depth 0 returns the root alone; nodes without children drop out at each step.
        List<ReportCalcValTreeNode> nodes = Collections.singletonList(root);
        for (int i = 0; i < depth; i++) {
            nodes = nodes.stream()
                    .filter(node -> node.getChildren() != null)
                    .flatMap(node -> node.getChildren().stream())
                    .collect(Collectors.toList());
        }
        return nodes;
    }

    /**
     * 复制节点及其下级
     */
    protected ReportCalcValTreeNode copyNode(ReportCalcValTreeNode node) {
        // The virtual class is kept so copied padding nodes are still removed later.
        ReportCalcValTreeNode copy = node instanceof ReportCalcVirtualTreeNode ? new ReportCalcVirtualTreeNode() : new ReportCalcValTreeNode();
        // The copy gets its own value type object, while the value inside it is the same
        // reference.
        ReportCalcVal calcVal = node.getCalcVal().clone();
        ReportValueType valueType = new ReportValueType();
        valueType.setReportCellType(node.getCalcVal().getValueType().getReportCellType());
        valueType.setValue(node.getCalcVal().getValueType().getValue());
        calcVal.setValueType(valueType);
        copy.setCalcVal(calcVal);
        copy.setSkipVal(node.isSkipVal());
        copy.setLeafChildCnt(node.getLeafChildCnt());
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> copy.addChild(copyNode(child)));
        }
        return copy;
    }

    /**
     * 期间成员下属于本报表编报类型的指定类型明细期间，按开始日期排序
     */
    protected List<PeriodMember> getDetailPeriods(DimMember member, PeriodType detailPeriodType) {
        List<PeriodMember> result = new ArrayList<>(8);
        Long reportPeriodId = report.getReportPeriodType() == null ? null : report.getReportPeriodType().getReportPeriodId();
        collectDetailPeriods(member.getChildren(), detailPeriodType, reportPeriodId, result);
        // Sorted by start date, with null dates last.
        result.sort(Comparator.comparing(PeriodMember::getStartDate, Comparator.nullsLast(Comparator.naturalOrder())));
        return result;
    }

    private void collectDetailPeriods(List<DimMember> children, PeriodType detailPeriodType, Long reportPeriodId, List<PeriodMember> result) {
        if (EmptyUtil.isEmpty(children)) {
            return;
        }
        for (DimMember child : children) {
            if (!(child instanceof PeriodMember)) {
                continue;
            }
            PeriodMember periodMember = (PeriodMember) child;
            // A child of the detail type is collected and not searched further; any other child is
            // searched, e.g. monthly details of a year are found through its quarters.
            if (periodMember.getPeriodType() == detailPeriodType) {
                // When the report's period type id is known, only detail periods with that type id
                // are taken.
                if (reportPeriodId == null || Objects.equals(reportPeriodId, periodMember.getPeriodTypeId())) {
                    result.add(periodMember);
                }
            } else {
                collectDetailPeriods(child.getChildren(), detailPeriodType, reportPeriodId, result);
            }
        }
    }
}
