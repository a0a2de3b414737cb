/*
 * Turns the shared template calc model into one calc model per selected page. execute reads the
 * template model from the report model, so that model has to be filled first. It then gets the
 * page dimension ids and member groups from the template, narrows them in selectPageGroups, and
 * builds each page in buildCalcModel. Each page gets its own copies of the header trees and header
 * cell lists, plus freshly generated data cells: a row-by-column cross product for fixed tables,
 * and one cell per line and column leaf for detail tables. The member index built in the
 * constructor serves every step for member names and metric data types.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricDataType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcVirtualTreeNode;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 根据模板计算模型构建报表结构：每个页面（页面维度成员组合）一个计算模型，复制模板的行列维度，
 * 并生成数据区单元格。
 * 固定表的数据区为行树叶子与列树叶子的交叉，按行优先顺序排列；
 * 明细表按行生成，每行在每个列头叶子下一个单元格，平铺展开维度及计划金额列为数据单元格，其余列存放维度值。
 * 明细表的行数为本页已有数据所占的行数（至少一行）。
 */
public class ReportStructBuildAction implements IReportDataProcessAction {

    /**
     * Supplies the dimensions for the member index and for the base data type fallback in
     * getBaseDataType.
     */
    protected FundPlanSystem system;

    /**
     * Holds the template and the report data rows; detail tables count their lines from those
     * rows.
     */
    protected ReportDataSource report;

    /**
     * 指定页面的维度成员，为空时不按成员指定
     */
    protected List<Long> pageDimS;

    /**
     * 指定页面的序号，为空时不按序号指定
     */
    protected Integer pageIndex;

    /**
     * Built once in the constructor and only read afterwards; an unknown id gives null rather than
     * an error.
     */
    protected Map<Long, DimMember> dimMemberMap;

    public ReportStructBuildAction(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
        // Dimensions with a null member list and null members are skipped, and when two members
        // share an id the first one met is kept.
        this.dimMemberMap = system.getDimList().stream()
                .filter(dimension -> dimension.getAllDimMemberList() != null)
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(DimMember::getId, o -> o, (a, b) -> a));
    }

    /**
     * Only pageDimS is set here; when both filters are null, every page is built.
     */
    public ReportStructBuildAction(FundPlanSystem system, ReportDataSource report, List<Long> pageDimS) {
        this(system, report);
        this.pageDimS = pageDimS;
    }

    /**
     * selectPageGroups checks pageDimS before pageIndex, so with this constructor only the index
     * filter applies.
     */
    public ReportStructBuildAction(FundPlanSystem system, ReportDataSource report, Integer pageIndex) {
        this(system, report);
        this.pageIndex = pageIndex;
    }

    @Override
    public void execute(ReportModel reportModel) {
        ReportCalcModel templateModel = reportModel.getTemplateModel();
        ReportTemplate template = report.getTemplate();
        // The left list holds the page dimension ids in order, and each right-hand group holds one
        // page's member ids aligned by position with that list.
        Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = template.buildPageDimAndValGroup();
        List<Long> pageDimIdList = pageDimAndValGroup.getLeft();
        List<List<Long>> pageGroups = selectPageGroups(pageDimIdList, pageDimAndValGroup.getRight(), templateModel);
        List<ReportCalcModel> reportCalcModelList = new ArrayList<>(pageGroups.size());
        for (List<Long> pageGroup : pageGroups) {
            reportCalcModelList.add(buildCalcModel(templateModel, template, pageDimIdList, pageGroup));
        }
        // Replaces whatever calc model list the report model held before, keeping the page order
        // from selectPageGroups.
        reportModel.setReportCalcModelList(reportCalcModelList);
    }

    /**
     * 选出需要构建的页面：按成员指定时取包含这些成员的页面，按序号指定时取该序号的页面，否则全部页面
     */
    protected List<List<Long>> selectPageGroups(List<Long> pageDimIdList, List<List<Long>> allPageGroups, ReportCalcModel templateModel) {
        // Groups whose size differs from the number of page dimensions are dropped, so indexing a
        // group by dimension position stays aligned; e.g. dims [A,B] with groups [[a1,b1],[a2]]
        // keeps only [a1,b1].
        List<List<Long>> pageGroups = allPageGroups == null ? new ArrayList<>(0) : allPageGroups.stream()
                .filter(group -> group.size() == pageDimIdList.size()).collect(Collectors.toList());
        // Falls back to one default group taken from the template model's page cells; a dimension
        // with no cell gets null, and with no page dimensions the group is empty and still yields
        // one page.
        if (pageGroups.isEmpty()) {
            // 页面维度没有成员范围时，取模板上的默认成员
            List<Long> defaultGroup = new ArrayList<>(pageDimIdList.size());
            for (Long pageDimId : pageDimIdList) {
                defaultGroup.add(templateModel.getPageDimValList().stream()
                        .filter(val -> Objects.equals(val.getDimensionId(), pageDimId))
                        .map(val -> (Long) val.getValue()).findFirst().orElse(null));
            }
            // From here pageGroups is never empty, so pageGroups.get(0) below always exists.
            pageGroups.add(defaultGroup);
        }
        if (pageDimS != null) {
            // A group matches when all its members appear in pageDimS, and extra ids in pageDimS
            // are ignored; e.g. pageDimS [a2,b1,x] matches the group [a2,b1].
            Optional<List<Long>> matched = pageGroups.stream().filter(pageDimS::containsAll).findFirst();
            if (matched.isPresent()) {
                return Collections.singletonList(matched.get());
            }
            // 成员不在页面维度范围内时（查看时选择），按各页面维度取所给的成员
            List<Long> group = new ArrayList<>(pageDimIdList.size());
            // For each page dimension, takes the first given member that belongs to that
            // dimension; otherwise it keeps the member at the same position in the first page.
            for (int i = 0; i < pageDimIdList.size(); i++) {
                Long pageDimId = pageDimIdList.get(i);
                Long defaultMemberId = pageGroups.get(0).get(i);
                group.add(pageDimS.stream().filter(memberId -> {
                    DimMember member = dimMemberMap.get(memberId);
                    return member != null && Objects.equals(member.getDimensionId(), pageDimId);
                }).findFirst().orElse(defaultMemberId));
            }
            return Collections.singletonList(group);
        }
        if (pageIndex != null) {
            // A negative or too-large index falls back to the first page instead of failing; e.g.
            // index 5 with 3 pages gives page 0.
            int index = pageIndex >= 0 && pageIndex < pageGroups.size() ? pageIndex : 0;
            return Collections.singletonList(pageGroups.get(index));
        }
        return pageGroups;
    }

    /**
     * 构建一个页面的计算模型
     */
    protected ReportCalcModel buildCalcModel(ReportCalcModel templateModel, ReportTemplate template,
                                             List<Long> pageDimIdList, List<Long> pageGroup) {
        ReportCalcModel calcModel = new ReportCalcModel();
        // The map is keyed by identity and shared by both tree copies, so a cell object reached
        // twice gets one copy and distinct cells are never merged by equals().
        Map<ReportCalcVal, ReportCalcVal> copyMap = new IdentityHashMap<>(64);
        calcModel.setColTree(copyTree(templateModel.getColTree(), copyMap));
        calcModel.setRowTree(copyTree(templateModel.getRowTree(), copyMap));
        // 行列维度单元格与维度树节点各自复制：按行列偏移移动表头时（如引入模板的表头），列表与树叶子分别移动，共用会移动两次
        calcModel.setColDimValList(templateModel.getColDimValList().stream()
                .map(this::copyCalcVal).collect(Collectors.toList()));
        calcModel.setRowDimValList(templateModel.getRowDimValList().stream()
                .map(this::copyCalcVal).collect(Collectors.toList()));
        // Offsets are carried over unchanged; detail lines start at the row offset.
        calcModel.setColOffset(templateModel.getColOffset());
        calcModel.setRowOffset(templateModel.getRowOffset());
        calcModel.setPageDimValList(buildPageDimValList(templateModel, pageDimIdList, pageGroup));
        // Both data builders read the copied trees set on calcModel above, so the trees must be
        // copied before this point.
        if (template.getTemplateType() == TemplateType.DETAIL) {
            calcModel.setDataValList(buildDetailDataValList(calcModel, template, pageGroup));
        } else {
            calcModel.setDataValList(buildFixedDataValList(calcModel));
        }
        return calcModel;
    }

    /**
     * 页面维度单元格：模板上的页面维度单元格换成本页面的成员，其余（固定成员）原样复制
     */
    protected List<ReportCalcVal> buildPageDimValList(ReportCalcModel templateModel, List<Long> pageDimIdList, List<Long> pageGroup) {
        List<ReportCalcVal> pageDimValList = new ArrayList<>(templateModel.getPageDimValList().size());
        for (ReportCalcVal templatePageVal : templateModel.getPageDimValList()) {
            ReportCalcVal pageVal = copyCalcVal(templatePageVal);
            // Template page cells whose dimension is not a page dimension keep their copied value;
            // the others take the member at the matching position of this page's group.
            int index = pageDimIdList.indexOf(templatePageVal.getDimensionId());
            if (index >= 0 && index < pageGroup.size()) {
                Long memberId = pageGroup.get(index);
                // A null member id, or one missing from the index, leaves a null display value.
                DimMember member = memberId == null ? null : dimMemberMap.get(memberId);
                pageVal.setValue(memberId);
                pageVal.setDisplayVal(member == null ? null : member.getName());
            }
            pageDimValList.add(pageVal);
        }
        return pageDimValList;
    }

    /**
     * 固定表数据区：行树叶子 × 列树叶子，按行优先排列
     */
    protected List<ReportCalcVal> buildFixedDataValList(ReportCalcModel calcModel) {
        ReportCalcTree rowTree = calcModel.getRowTree();
        ReportCalcTree colTree = calcModel.getColTree();
        if (rowTree == null || colTree == null) {
            return new ArrayList<>(0);
        }
        // The leaf lists are the ones copyTree rebuilt from the copied nodes, so the cells line up
        // with this page's header copies.
        List<ReportCalcValTreeNode> rowLeafList = rowTree.getLeafList();
        List<ReportCalcValTreeNode> colLeafList = colTree.getLeafList();
        // Row-major order; e.g. 3 row leaves by 4 column leaves give 12 cells, ordered row 0
        // columns 0 to 3, then row 1, and so on.
        List<ReportCalcVal> dataValList = new ArrayList<>(rowLeafList.size() * colLeafList.size());
        for (ReportCalcValTreeNode rowLeaf : rowLeafList) {
            for (ReportCalcValTreeNode colLeaf : colLeafList) {
                dataValList.add(createFixedDataCell(rowTree, rowLeaf, colTree, colLeaf));
            }
        }
        return dataValList;
    }

    /**
     * 固定表单元格：行列任一方向为合计则为合计单元格（不可编辑），备注列为文本备注单元格，其余为金额数据单元格
     */
    protected ReportCalcVal createFixedDataCell(ReportCalcTree rowTree, ReportCalcValTreeNode rowLeaf,
                                                ReportCalcTree colTree, ReportCalcValTreeNode colLeaf) {
        ReportCalcVal cell = new ReportCalcVal();
        // The cell sits where the row leaf's row meets the column leaf's column.
        cell.setRow(rowLeaf.getRow());
        cell.setCol(colLeaf.getCol());
        cell.setRowSpan(1);
        cell.setColSpan(1);
        // Each flag is inherited when any node on either leaf's path below the root has it; e.g. a
        // member row under a subtotal node yields a summary cell.
        boolean summary = anyOnPath(rowTree, rowLeaf, ReportCalcVal::isSummary) || anyOnPath(colTree, colLeaf, ReportCalcVal::isSummary);
        boolean totalSummary = anyOnPath(rowTree, rowLeaf, ReportCalcVal::isTotalSummary)
                || anyOnPath(colTree, colLeaf, ReportCalcVal::isTotalSummary);
        boolean reference = anyOnPath(rowTree, rowLeaf, ReportCalcVal::isReferenceCell)
                || anyOnPath(colTree, colLeaf, ReportCalcVal::isReferenceCell);
        boolean roll = anyOnPath(rowTree, rowLeaf, ReportCalcVal::isRollCell) || anyOnPath(colTree, colLeaf, ReportCalcVal::isRollCell);
        cell.setSummary(summary);
        cell.setTotalSummary(totalSummary);
        cell.setReferenceCell(reference);
        cell.setRollCell(roll);
        ReportValueType valueType = new ReportValueType();
        // Remark headers are searched only on the column path, since the template builder adds
        // them as column-root children.
        ReportCalcVal remarkHeader = findOnPath(colTree, colLeaf, ReportCalcVal::isRemarkCell);
        if (remarkHeader != null) {
            valueType.setReportCellType(ReportCellType.TEXT);
            cell.setRemarkCell(true);
            cell.setDimensionId(remarkHeader.getDimensionId());
            cell.setDimensionName(remarkHeader.getDimensionName());
            cell.setUseType(remarkHeader.getUseType());
        } else {
            ReportCalcVal metricHeader = findOnPath(colTree, colLeaf, ReportCalcVal::isMetric);
            // The metric member is looked up only when the header value is a Long; only a
            // MetricMember with the PERCENT data type gives a percent cell, and anything else
            // gives an amount cell.
            DimMember metricMember = metricHeader == null || !(metricHeader.getValue() instanceof Long)
                    ? null : dimMemberMap.get((Long) metricHeader.getValue());
            boolean isPercent = metricMember instanceof MetricMember
                    && ((MetricMember) metricMember).getDataType() == TemplateMetricDataType.PERCENT;
            valueType.setReportCellType(isPercent ? ReportCellType.PERCENT : ReportCellType.AMOUNT);
            cell.setDataCell(true);
        }
        cell.setValueType(valueType);
        // Summary and reference cells are locked; total summary and roll flags alone do not affect
        // editing.
        cell.setEnable(!summary && !reference);
        return cell;
    }

    /**
     * 明细表数据区：每行在每个列头叶子下一个单元格
     */
    protected List<ReportCalcVal> buildDetailDataValList(ReportCalcModel calcModel, ReportTemplate template, List<Long> pageGroup) {
        ReportCalcTree colTree = calcModel.getColTree();
        // Without column leaves there are no data cells, whatever data the page holds.
        if (colTree == null || EmptyUtil.isEmpty(colTree.getLeafList())) {
            return new ArrayList<>(0);
        }
        // These are the top-level headers, one per visible column dimension, used to find which
        // dimension a leaf column falls under.
        List<ReportCalcValTreeNode> headerList = colTree.getRoot().getChildren() == null
                ? Collections.emptyList() : colTree.getRoot().getChildren();
        // When two column dimensions share an id, the first one is kept.
        Map<Long, TemplateDim> templateDimMap = template.getColDimList().stream()
                .collect(Collectors.toMap(TemplateDim::getDimensionId, o -> o, (a, b) -> a));
        List<ReportData> pageDataList = getPageDataList(pageGroup);
        // The line count can be overridden; the split subclass pads it to the template's line
        // count.
        int lineCount = getDetailLineCount(calcModel, template, pageDataList);
        List<ReportCalcValTreeNode> colLeafList = colTree.getLeafList();
        List<ReportCalcVal> dataValList = new ArrayList<>(lineCount * colLeafList.size());
        for (int line = 0; line < lineCount; line++) {
            // Lines start right under the header rows; e.g. row offset 2 with 3 lines gives rows
            // 2, 3 and 4.
            int row = calcModel.getRowOffset() + line;
            for (ReportCalcValTreeNode colLeaf : colLeafList) {
                // Picks the top-level header whose column range covers the leaf; a leaf that is
                // itself a top-level header matches itself, and the leaf is used when no header
                // covers it.
                ReportCalcValTreeNode header = headerList.stream()
                        .filter(node -> node.getCol() <= colLeaf.getCol() && node.getColEnd() >= colLeaf.getCol())
                        .findFirst().orElse(colLeaf);
                // This is null when the header's dimension is not among the template column
                // dimensions; createDetailDataCell then uses the leaf's own value type.
                TemplateDim templateDim = templateDimMap.get(header.getCalcVal().getDimensionId());
                dataValList.add(createDetailDataCell(row, colLeaf, header, templateDim));
            }
        }
        return dataValList;
    }

    /**
     * 明细表单元格：平铺展开维度及计划金额列为金额数据单元格，其余列为对应维度的值单元格（值类型取自列头）
     */
    protected ReportCalcVal createDetailDataCell(int row, ReportCalcValTreeNode colLeaf, ReportCalcValTreeNode header, TemplateDim templateDim) {
        ReportCalcVal cell = new ReportCalcVal();
        cell.setRow(row);
        cell.setCol(colLeaf.getCol());
        cell.setRowSpan(1);
        cell.setColSpan(1);
        // Every detail cell is editable, amount cells included.
        cell.setEnable(true);
        ReportValueType valueType = new ReportValueType();
        // Columns of an expanded dimension or of the plan amount hold amounts; e.g. each member
        // column under an expanded period header is an amount column.
        boolean isDataCol = templateDim != null
                && (templateDim.isExpand() || templateDim.getDetailDimType() == DetailDimType.PLAN_AMOUNT);
        if (isDataCol) {
            valueType.setReportCellType(ReportCellType.AMOUNT);
            cell.setDataCell(true);
        } else {
            // A leaf that is its own top-level header is a plain dimension column, so its type is
            // derived from the template dimension.
            if (colLeaf == header && templateDim != null) {
                ReportValueType colValueType = getDetailColValueType(templateDim, header);
                valueType.setReportCellType(colValueType.getReportCellType());
                valueType.setValue(colValueType.getValue());
            } else {
                // 列头下的子列（如编码、名称）沿用子列的类型
                valueType.setReportCellType(colLeaf.getCalcVal().getValueType().getReportCellType());
                // The enum-or-map value is copied by reference from the leaf's value type.
                valueType.setValue(colLeaf.getCalcVal().getValueType().getValue());
            }
            // A value cell reports the leaf's dimension, so a sub-column under a header carries
            // the sub-column's dimension id.
            cell.setDimensionId(colLeaf.getCalcVal().getDimensionId());
            cell.setDimensionName(colLeaf.getCalcVal().getDimensionName());
        }
        cell.setValueType(valueType);
        return cell;
    }

    /**
     * 明细表维度列单元格的值类型：按维度的数据类型，基础资料记录其基础资料标识；往来单位类型沿用列头上的可选类型
     */
    protected ReportValueType getDetailColValueType(TemplateDim templateDim, ReportCalcValTreeNode header) {
        ReportValueType valueType = new ReportValueType();
        // The counterparty type column reuses the option map that the template builder stored on
        // its header.
        if (templateDim.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE) {
            valueType.setReportCellType(ReportCellType.MUTI_BASE_DATA);
            valueType.setValue(header.getCalcVal().getValueType().getValue());
            return valueType;
        }
        if (templateDim.getDetailDimType() == DetailDimType.COUNTERPARTY_NAME) {
            // 往来单位名称的基础资料类型由同行的往来单位类型决定
            valueType.setReportCellType(ReportCellType.BASE_DATA);
            return valueType;
        }
        DetailDataType detailDataType = templateDim.getDetailDataType();
        // Any dimension that is not a detail dimension, and any detail dimension of base data
        // type, is a base data cell; an unmatched or null data type falls through to text.
        if (templateDim.getDimType() != DimensionType.DETAILDIM || detailDataType == DetailDataType.BASEDATA) {
            valueType.setReportCellType(ReportCellType.BASE_DATA);
            valueType.setValue(getBaseDataType(templateDim));
        } else if (detailDataType == DetailDataType.MUTIBASEDATA) {
            valueType.setReportCellType(ReportCellType.MUTI_BASE_DATA);
            valueType.setValue(getBaseDataType(templateDim));
        } else if (detailDataType == DetailDataType.DATE) {
            valueType.setReportCellType(ReportCellType.DATE);
        } else if (detailDataType == DetailDataType.AMOUNT) {
            valueType.setReportCellType(ReportCellType.AMOUNT);
        } else if (detailDataType == DetailDataType.ENUM) {
            valueType.setReportCellType(ReportCellType.ENUM);
        } else {
            valueType.setReportCellType(ReportCellType.TEXT);
        }
        return valueType;
    }

    /**
     * 基础资料标识：模板维度设置的优先，其次维度设置的，明细维度取其类型对应的基础资料，主维度的成员为维度成员
     */
    private String getBaseDataType(TemplateDim templateDim) {
        // The lookup order is: the template dimension setting, then the system dimension setting,
        // then the extension value of the detail dimension type, and finally the fixed member
        // identifier.
        if (EmptyUtil.isNoEmpty(templateDim.getBaseDataType())) {
            return templateDim.getBaseDataType();
        }
        Dimension dimension = system.getDimList().stream()
                .filter(item -> Objects.equals(item.getId(), templateDim.getDimensionId()))
                .findFirst().orElse(null);
        if (dimension != null && EmptyUtil.isNoEmpty(dimension.getBaseDataType())) {
            return dimension.getBaseDataType();
        }
        if (templateDim.getDimType() == DimensionType.DETAILDIM && templateDim.getDetailDimType() != null
                && templateDim.getDetailDimType().getExtVal() != null) {
            return templateDim.getDetailDimType().getExtVal().toString();
        }
        return "fpm_member";
    }

    /**
     * 明细表行数：本页数据所占的不同行数，至少一行
     */
    protected int getDetailLineCount(ReportCalcModel calcModel, ReportTemplate template, List<ReportData> pageDataList) {
        // Counts distinct row numbers; e.g. data on rows 5, 5 and 7 gives 2 lines, and no data
        // still gives 1 line.
        Set<Integer> rows = pageDataList.stream().map(ReportData::getRow).collect(Collectors.toCollection(TreeSet::new));
        return Math.max(rows.size(), 1);
    }

    /**
     * 属于本页面的报表数据（不含补充信息）
     */
    protected List<ReportData> getPageDataList(List<Long> pageGroup) {
        List<ReportData> reportDataList = report.getReportDataList();
        if (reportDataList == null) {
            return new ArrayList<>(0);
        }
        // Null members in the group are ignored, so a page with an unset dimension matches on its
        // other members only.
        List<Object> pageMemberList = pageGroup.stream().filter(Objects::nonNull).collect(Collectors.toList());
        // A row belongs to the page when its dimension values contain every non-null page member;
        // rows with a null value list and auxiliary rows are left out.
        return reportDataList.stream()
                .filter(Objects::nonNull)
                .filter(reportData -> !reportData.isAuxiliaryInfo())
                .filter(reportData -> reportData.getDimValList() != null && reportData.getDimValList().containsAll(pageMemberList))
                .collect(Collectors.toList());
    }

    /**
     * 叶子到根路径上（含叶子）是否有满足条件的节点
     */
    protected boolean anyOnPath(ReportCalcTree tree, ReportCalcValTreeNode leaf, Predicate<ReportCalcVal> predicate) {
        return findOnPath(tree, leaf, predicate) != null;
    }

    /**
     * 叶子到根路径上（含叶子）第一个满足条件的节点
     */
    protected ReportCalcVal findOnPath(ReportCalcTree tree, ReportCalcValTreeNode leaf, Predicate<ReportCalcVal> predicate) {
        ReportCalcValTreeNode node = leaf;
        // The walk stops before the root, so the root's own cell is never tested; a node without a
        // parent also ends it.
        while (node != null && !tree.isRoot(node)) {
            if (predicate.test(node.getCalcVal())) {
                return node.getCalcVal();
            }
            node = node.getParent();
        }
        return null;
    }

    /**
     * 复制维度树，copyMap 记录原单元格到复制单元格的对应
     */
    protected ReportCalcTree copyTree(ReportCalcTree tree, Map<ReportCalcVal, ReportCalcVal> copyMap) {
        // Returns null for a missing tree or root, and buildFixedDataValList then produces no
        // cells.
        if (tree == null || tree.getRoot() == null) {
            return null;
        }
        Map<ReportCalcValTreeNode, ReportCalcValTreeNode> nodeMap = new IdentityHashMap<>(64);
        // nodeMap records each original node's copy so the leaf list can be rebuilt from copies in
        // the original order.
        ReportCalcValTreeNode newRoot = copyNode(tree.getRoot(), copyMap, nodeMap);
        ReportCalcTree newTree = new ReportCalcTree(newRoot);
        if (tree.getLeafList() != null) {
            // Original leaves not reached from the root have no copy and are dropped.
            newTree.setLeafList(tree.getLeafList().stream().map(nodeMap::get).filter(Objects::nonNull).collect(Collectors.toList()));
        }
        return newTree;
    }

    /**
     * Recursively copies a node and its subtree, keeping the virtual node class, the skip flag and
     * the leaf count; cell copies come from copyMap so a cell shared between nodes is copied once.
     */
    private ReportCalcValTreeNode copyNode(ReportCalcValTreeNode node, Map<ReportCalcVal, ReportCalcVal> copyMap,
                                           Map<ReportCalcValTreeNode, ReportCalcValTreeNode> nodeMap) {
        ReportCalcValTreeNode copy = node instanceof ReportCalcVirtualTreeNode ? new ReportCalcVirtualTreeNode() : new ReportCalcValTreeNode();
        copy.setCalcVal(copyMap.computeIfAbsent(node.getCalcVal(), this::copyCalcVal));
        copy.setSkipVal(node.isSkipVal());
        copy.setLeafChildCnt(node.getLeafChildCnt());
        nodeMap.put(node, copy);
        if (node.getChildren() != null) {
            for (ReportCalcValTreeNode child : node.getChildren()) {
                copy.addChild(copyNode(child, copyMap, nodeMap));
            }
        }
        return copy;
    }

    /**
     * 复制单元格，值类型一并复制
     */
    protected ReportCalcVal copyCalcVal(ReportCalcVal calcVal) {
        // The copy gets its own value type object so changing it leaves the template cell's type
        // alone, though the value inside is the same reference.
        ReportCalcVal copy = calcVal.clone();
        ReportValueType valueType = new ReportValueType();
        valueType.setReportCellType(calcVal.getValueType().getReportCellType());
        valueType.setValue(calcVal.getValueType().getValue());
        copy.setValueType(valueType);
        return copy;
    }
}
