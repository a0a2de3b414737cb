/*
 * Builds sum formulas for subtotal cells that roll up the organization dimension in each
 * calculation model of a report. For each model it splits non-reference data cells into subtotal
 * cells and detail cells and indexes both. It then collects the org subtotal nodes from the row
 * tree or the column tree, whichever axis holds the org dimension. Each subtotal cell's nearest
 * covering node decides whether its sources come from other subtotals or from detail cells.
 * Sources are clipped to the parent node's span, stripped of the cell itself and, except in one
 * column case, limited to the top-level orgs of the template's member scope. Percent cells get
 * extra handling after the formula is set.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 生成组织维度小计单元格的加总公式
 */
public class AnalysisFormulaProcessAction extends FormulaProcessV3Action{

    private static final Log logger = LogFactory.getLog(MultiSumReportSummaryProcessAction.class);

    /**
     * Index over the non-summary data cells of the model being processed. process rebuilds it for
     * each calculation model, and findSourceDataList reads it.
     */
    private CalcValColQueryIndex dataIndex;

    /**
     * Index over the subtotal cells of the current model, rebuilt alongside dataIndex. It is read
     * when a cell sums other subtotals.
     */
    private CalcValColQueryIndex summaryIndex;

    //组织维度
    private Dimension orgDimension;

    /**
     * Every member of the org dimension keyed by id, used to walk the parent chains of the
     * template's member scope.
     */
    private Map<Long,DimMember> orgMemberMap;

    public AnalysisFormulaProcessAction(FundPlanSystem system, ReportDataSource report) {
        super(system, report);

        // The system must contain a main dimension whose type is an org dimension; otherwise get()
        // throws NoSuchElementException and the action cannot be built. Only the first such
        // dimension is used.
        orgDimension = system.getMainDimList().stream().filter(dimension -> dimension.getDimType().isOrgDim()).findFirst().get();
        // On duplicate member ids the first member is kept, so toMap does not throw.
        orgMemberMap = orgDimension.getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
    }

    @Override
    public void execute(ReportModel reportModel) {
        logger.info("AnalysisFormulaProcessAction start :体系【{}】，查询到的数据量：{}", system.getName(), report.getReportDataList().size());
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        // With no calculation models, nothing is indexed or changed.
        if (EmptyUtil.isEmpty(reportCalcModelList)) {
            return;
        }
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            process(reportCalcModel);
        }

        logger.info("AnalysisFormulaProcessAction end ");
    }

    /**
     * Handles one calculation model. Both indexes are fields, so they must be built for this model
     * before processOrgSummary reads them, which is why that call comes last.
     */
    private void process(ReportCalcModel reportCalcModel) {
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        if (EmptyUtil.isEmpty(dataValList)) {
            return;
        }
        // Candidates are non-reference data cells marked as summary but not as total summary, so
        // grand totals are not touched here.
        final List<ReportCalcVal> summaryDataList = dataValList.stream().filter(ReportCalcVal::isDataCell)
                .filter(reportCalcVal -> !reportCalcVal.isReferenceCell())
                .filter(ReportCalcVal::isSummary)
                .filter(reportCalcVal -> !reportCalcVal.isTotalSummary())
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(summaryDataList)) {
            logger.info("不存需要处理的小计单元格");
            return;
        }
        final List<CalcValColRowInfo> summaryInfoList = summaryDataList.stream().map(CalcValColRowInfo::new).collect(Collectors.toList());
        summaryIndex = build(summaryInfoList,reportCalcModel);

        // The detail index takes the other set: non-reference data cells that are not summaries at
        // all.
        final List<CalcValColRowInfo> calcValColRowInfoList = dataValList.stream().filter(ReportCalcVal::isDataCell)
                .filter(reportCalcVal -> !reportCalcVal.isReferenceCell())
                .filter(reportCalcVal -> !reportCalcVal.isSummary())
                .map(CalcValColRowInfo::new).collect(Collectors.toList());
        dataIndex = build(calcValColRowInfoList,reportCalcModel);

        // 处理组织部分的加总
        processOrgSummary(reportCalcModel, summaryDataList);
    }

    /*
     * 处理组织维度加总
     * 为小计单元格生成加总公式，百分比单元格另行处理
     */
    private void processOrgSummary(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList) {
        ReportTemplate template = report.getTemplate();
        Optional<TemplateDim> findOrgDim = template.getAllTemplateDim()
            .stream().filter(td -> td.getDimType() == DimensionType.ORG).findFirst();
        //模板中没有组织维度则不处理
        if(!findOrgDim.isPresent()){
            return;
        }
        TemplateDim orgTemplateDim = findOrgDim.get();
        //组织维度在页面上则不进行处理
        if(orgTemplateDim.getLocation() == DimLocation.PAGE){
            return;
        }
        // The template's org member ids; each one must be in orgMemberMap, because getParent() is
        // called on the member looked up for it.
        List<Long> memberScope = orgTemplateDim.getMemberScope();
        List<Object> topOrgList = new ArrayList<>(memberScope.size());
        //找出最大的顶级组织
        for(Long memberId : memberScope){
            DimMember member = orgMemberMap.get(memberId);
            DimMember parent = member.getParent();
            DimMember curr = member;
            // Walks up to the root and keeps the highest ancestor that is itself in scope.
            // Example: scope {A, B, C}, with C under B and B under A, gives A for all three; scope
            // {B, D}, with B and D unrelated, gives both B and D.
            while (parent != null){
                if(memberScope.contains(parent.getId())){
                    curr = parent;
                }
                parent = parent.getParent();
            }
            // Repeats are skipped, so topOrgList holds each top org once, in the order it was
            // first reached.
            if (topOrgList.contains(curr.getId())) {
                continue;
            }
            topOrgList.add(curr.getId());
        }
        processSummaryByLocation(reportCalcModel, orgTemplateDim, summaryDataList, topOrgList);
    }

    private void processSummaryByLocation(ReportCalcModel reportCalcModel, TemplateDim orgTemplateDim, List<ReportCalcVal> summaryDataList, List<Object> topOrgList) {
        // Any location other than COL uses the row tree; the caller has already returned for PAGE.
        boolean isColSummary = orgTemplateDim.getLocation() == DimLocation.COL;
        ReportCalcTree reportCalcTree = isColSummary ? reportCalcModel.getColTree() : reportCalcModel.getRowTree();
        ReportCalcValTreeNode root = reportCalcTree.getRoot();
        //获取 行 或者列上 所有的加总节点
        List<ReportCalcValTreeNode> orgSummaryNodeList = getAllOrgSummaryChildren(root);

        // Cells with no covering org subtotal node are skipped and keep their current formula.
        for(ReportCalcVal currentCell : summaryDataList){
            ReportCalcValTreeNode orgSummaryNode = getOrgSummaryNode(orgSummaryNodeList, currentCell, isColSummary);
            if(orgSummaryNode==null){
                continue;
            }
            //查询源数据
            List<ReportCalcVal> result = findSourceDataList(currentCell, reportCalcModel, orgSummaryNode, isColSummary, topOrgList);
            // 币种成员处理
            Map<String, Object> currencyInfoMap = getCurrencyInfoMap(reportCalcModel, result);
            Formula formula = getSumFormula(currentCell, result, currencyInfoMap);
            currentCell.setFormula(formula);
            ReportCellType reportCellType = currentCell.getValueType().getReportCellType();
            // Percent cells also go through the inherited handlePercentVal with the same sources,
            // after the formula has been set.
            if(reportCellType == ReportCellType.PERCENT){
                handlePercentVal(currentCell, result);
            }
        }
    }

    //查询源数据
    private List<ReportCalcVal> findSourceDataList(ReportCalcVal currentCell,
                                                   ReportCalcModel reportCalcModel,
                                                   ReportCalcValTreeNode orgSummaryNode,
                                                   boolean isColSummary,
                                                   List<Object> topOrgList) {
        // Both sets are filled by the inherited fillRowAndColIndex and are rebuilt on every call,
        // that is, once per subtotal cell.
        Set<Integer> rowLittleSumIndex = new HashSet<>(128);
        Set<Integer> colLittleSumIndex = new HashSet<>(128);
        fillRowAndColIndex(rowLittleSumIndex, colLittleSumIndex, reportCalcModel, null);
        int col = currentCell.getCol();
        int row = currentCell.getRow();
        DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(col, row);
        filterNullIfNeed(dimensionInfo);

        //父级是小计或位于小计行与小计列的交叉处时，从小计单元格取数，否则从明细单元格取数
        boolean superpositionSummary = isParentSummary(orgSummaryNode) || (rowLittleSumIndex.contains(row) && colLittleSumIndex.contains(col));
        ReportDataIndexQueryMap<String> indexQueryMap = superpositionSummary ? summaryIndex.getIndexQueryMap() : dataIndex.getIndexQueryMap();
        Map<String, ReportCalcVal> dataMap = superpositionSummary ? summaryIndex.getDataMap() : dataIndex.getDataMap();
        List<String> list = indexQueryMap.findList(dimensionInfo);

        if (EmptyUtil.isEmpty(list)) {
            return Collections.emptyList();
        }

        // Duplicate keys are dropped, and keys with no cell in dataMap are skipped.
        List<ReportCalcVal> result = list.stream().distinct().map(dataMap::get).filter(Objects::nonNull).collect(Collectors.toList());

        if(superpositionSummary){
            //只保留父级节点范围内的数据
            ReportCalcValTreeNode parent = orgSummaryNode.getParent();
            if(isColSummary){
                // The kept range is inclusive: a parent at column 4 with colSpan 3 keeps columns 4
                // to 6.
                result.removeIf(reportCalcVal -> reportCalcVal.getCol() < parent.getCol() || reportCalcVal.getCol() > (parent.getCol() + parent.getColSpan() - 1));
            }else{
                result.removeIf(reportCalcVal -> reportCalcVal.getRow() < parent.getRow() || reportCalcVal.getRow() > (parent.getRow() + parent.getRowSpan() - 1));
            }
        }
        //去除自己
        result.removeIf(reportCalcVal -> reportCalcVal.getRow() == row && reportCalcVal.getCol() == col);
        // 特别的小计 如果父节点是小计 并且子节点只有一个直接返回
        if(isColSummary && (orgSummaryNode.getChildren() == null || orgSummaryNode.getChildren().size() <= 1) && orgSummaryNode.getParent() != null && orgSummaryNode.getParent().isSummary()){
            return result;
        }
        //过滤掉不需要的源数据
        removeNotTopOrgData(result, reportCalcModel, topOrgList);
        return result;
    }

    //删除不需要的源数据 保留topOrgList里面里面的值
    private void removeNotTopOrgData(List<ReportCalcVal> result, ReportCalcModel reportCalcModel, List<Object> topOrgList) {
        // Walks from the end so that removals do not shift entries still to be visited. A cell
        // stays only if the org member id read from its dimension info is in topOrgList; contains
        // uses equals, so that id must have the same type as the stored Long ids.
        for(int i = result.size()-1; i>=0; i--){
            ReportCalcVal sourceCell = result.get(i);
            DimensionInfoBean sourceDimensionInfo = reportCalcModel.getDimensionInfo(sourceCell.getCol(), sourceCell.getRow());
            Object memberId = sourceDimensionInfo.getMemberByDimensionId(orgDimension.getId());
            if(!topOrgList.contains(memberId)){
                result.remove(sourceCell);
            }
        }
    }

    /**
     * 判断父级是否是 小计
     */
    private boolean isParentSummary(ReportCalcValTreeNode orgSummaryNode) {

        // A root node has no ancestors and is never treated as lying under a subtotal.
        if(orgSummaryNode.getParent() == null){
            return false;
        }

        ReportCalcValTreeNode parent = orgSummaryNode.getParent();
        // Checks every ancestor up to the root, not only the direct parent, and tests each
        // ancestor's calc value rather than its node flag; the first subtotal found returns true.
        while (parent != null){
            if(parent.getCalcVal().isSummary()){
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    //获取离当前单元格最近的加总节点
    private ReportCalcValTreeNode getOrgSummaryNode(List<ReportCalcValTreeNode> orgSummaryNodeList, ReportCalcVal currentCell, Boolean isColSummary) {

        int col = currentCell.getCol();
        int row = currentCell.getRow();

        // A node covers columns from its start to start plus span minus 1; among covering nodes
        // the largest start is the innermost. Example: nodes at column 2 with span 6 and at column
        // 4 with span 2 both cover column 5, so the column 4 node is returned. On equal starts,
        // Stream.max keeps the first in list order, which is pre-order, so an ancestor wins over a
        // child that starts at the same place.
        if(isColSummary){
            //在覆盖当前列的加总节点中取起始列最大的一个
            Optional<ReportCalcValTreeNode> isOrgColSummary = orgSummaryNodeList
                    .stream()
                    .filter(node -> node.getCol() <= col && (node.getCol() + node.getColSpan() - 1) >= col)
                    .max(Comparator.comparing(ReportCalcValTreeNode::getCol));
            return isOrgColSummary.orElse(null);
        }
        //在覆盖当前行的加总节点中取起始行最大的一个
        Optional<ReportCalcValTreeNode> isOrgRowSummary = orgSummaryNodeList
                .stream()
                .filter(node -> node.getRow() <= row && (node.getRow() + node.getRowSpan() - 1) >= row)
                .max(Comparator.comparing(ReportCalcValTreeNode::getRow));
        return isOrgRowSummary.orElse(null);
    }

    //收集节点下方所有的组织加总节点
    public List<ReportCalcValTreeNode> getAllOrgSummaryChildren(ReportCalcValTreeNode treeNode) {
        // Results come in pre-order, so ancestors appear before their descendants.
        List<ReportCalcValTreeNode> allMemberList = new ArrayList<>();
        getAllChildren(treeNode, allMemberList);
        return allMemberList;
    }

    /**
     * Recursive pre-order walk that appends matching nodes to outValList.
     */
    private void getAllChildren(ReportCalcValTreeNode node, List<ReportCalcValTreeNode> outValList) {
        //组织的加总节点收集起来
        if(orgDimension.getId().equals(node.getCalcVal().getDimensionId()) && node.isSummary()){
            outValList.add(node);
        }
        //父节点已收集时，其下的加总节点也收集
        if (node.isSummary() && outValList.contains(node.getParent())) {
            outValList.add(node);
        }
        // A node with null children ends the recursion.
        if (node.getChildren() == null) {
            return;
        }
        for(ReportCalcValTreeNode child : node.getChildren()){
            getAllChildren(child, outValList);
        }
    }
}
