/*
 * Adds the members of the adjust-data-type dimension as a new header row in the column headers of
 * a detail template, and links the new cells into the column tree. execute drives it:
 * initReportTemplateModel adds one new cell per scope member, either under each deepest cell of
 * the expanded column dimension or, when no column dimension is expanded, under the plan-amount
 * cell, then widens and shifts the existing cells to make room. buildCalcTreeNode attaches each
 * new cell to the tree node found at its parent's row and column. Once the cells are added, the
 * tree is refreshed and the row offset is recomputed from the taller header.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

/**
 * 虚拟维度构建模板数据并更新模板树（支持虚拟维度多层级嵌套）
 */
public class ReportTplVimDimBuildV2Action implements IReportDataProcessAction {

    /**
     * Supplies the dimension list in which the adjust-data-type dimension and its members are
     * looked up.
     */
    private FundPlanSystem system;
    /**
     * Supplies the template whose type, column dimensions and member scopes decide what is built.
     */
    private ReportDataSource report;

    public ReportTplVimDimBuildV2Action(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
    }

    @Override
    public void execute(ReportModel reportModel) {
        ReportCalcModel templateModel = reportModel.getTemplateModel();
        ReportCalcTree colTree = templateModel.getColTree();
        // Must run before the refresh and the offset below, because it appends cells to the column
        // value list and nodes to the tree.
        initReportTemplateModel(templateModel, colTree);
        //对原树结构进行刷新
        colTree.refreshTree();
        //列维度模板数据所占的行数作为行偏移
        int rowSpan = templateModel.getColDimValList().stream().map(ReportCalcVal::getRow).max(Integer::compareTo).orElse(-1) + 1;
        // The offset is the deepest header row plus one, so with header rows 0 to 2 the body
        // starts at row 3; with no header cells it is 0 through orElse(-1) + 1.
        templateModel.setRowOffset(rowSpan);
    }

    /**
     * 构建虚拟维度数据
     */
    private void initReportTemplateModel(ReportCalcModel templateModel, ReportCalcTree colTree) {
        // Nothing is changed unless the template type is DETAIL.
        ReportTemplate template = report.getTemplate();
        List<TemplateDim> colDimList = template.getColDimList();
        List<ReportCalcVal> colDimValList = templateModel.getColDimValList();
        if (template.getTemplateType() == TemplateType.DETAIL) {
            //增加的列数
            int addColCount = 0;
            //列维度中含有虚拟维度，调整所有虚拟维度数据 替换到原模板对应位置上
            Dimension expandDim = system.getDimList().stream().filter(item -> item.getDimType() == DimensionType.ADJUSTDATATYPE).findFirst().get();
            // Collectors.toMap throws IllegalStateException if two members share an id, and each
            // scope id must be in this map because its member's name and id are read without a
            // check.
            List<DimMember> expandDimMemberList = expandDim.getAllDimMemberList();
            Map<Long, DimMember> expandDimMemberMap = expandDimMemberList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));
            //含有虚拟维度列维度
            Optional<TemplateDim> expandDimOptional = colDimList.stream().filter(TemplateDim::isExpand).findFirst();
            // The template must list an ADJUSTDATATYPE column dimension, otherwise get() throws
            // NoSuchElementException; its member scope fixes both the order and the count of the
            // new cells.
            TemplateDim adJustDim = colDimList.stream().filter(item -> item.getDimType() == DimensionType.ADJUSTDATATYPE).findFirst().get();
            List<Long> adJustMemberScope = adJustDim.getMemberScope();
            //原列维度 最大层级
            Integer colDimMaxRow = colDimValList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).get();
            // colDimMaxRow is the deepest existing header row, and every new cell is placed one
            // row below it.
            Integer vimDimStartColIndex = 0;
            List<ReportCalcVal> afterDataList = null;
            if(expandDimOptional.isPresent()) {
                //存在虚拟维度 层级存在嵌套的可能性
                TemplateDim expandTplDim = expandDimOptional.get();
                //虚拟维度数据集合 所有层
                TreeMap<Integer, List<ReportCalcVal>> expandCalcAllMap = colDimValList.stream().filter(item -> item.getDimensionId().equals(expandTplDim.getDimensionId()))
                        .collect(Collectors.groupingBy(ReportCalcVal::getRow, TreeMap::new,Collectors.toList()));
                //原虚拟维度所在层级数据
                List<ReportCalcVal> expandCalcList = colDimValList.stream().filter(item -> item.getDimensionId().equals(expandTplDim.getDimensionId()) && item.getRow() == colDimMaxRow).sorted(Comparator.comparingInt(ReportCalcVal::getCol)).collect(Collectors.toList());
                // The deepest expanded cells are sorted by column, so the first new cell starts at
                // the leftmost of them.
                int startColIndex = expandCalcList.stream().map(ReportCalcVal::getCol).min(Integer::compareTo).get();
                int endColIndex = expandCalcList.stream().map(ReportCalcVal::getCol).max(Integer::compareTo).get();
                // Cells right of the expanded block are captured before any new cell is added, so
                // the new cells are never shifted along with them.
                afterDataList = colDimValList.stream().filter(item -> item.getCol() > endColIndex).collect(Collectors.toList());
                vimDimStartColIndex = startColIndex;
                // New columns continue across expanded cells: with 2 cells starting at column 3
                // and 3 members, the new cells take columns 3 to 8.
                for (ReportCalcVal reportCalcVal : expandCalcList) {
                    for (int i = 0; i < adJustMemberScope.size(); i++) {
                        Long expandMemberId = adJustMemberScope.get(i);
                        DimMember dimMember = expandDimMemberMap.get(expandMemberId);
                        //构建虚拟维度集合
                        ReportCalcVal reportCalcValNew = new ReportCalcVal();
                        ReportValueType reportValueTypeNew = new ReportValueType();
                        reportValueTypeNew.setReportCellType(ReportCellType.TEXT);
                        reportCalcValNew.setCol(startColIndex++);
                        reportCalcValNew.setRow(colDimMaxRow + 1);
                        reportCalcValNew.setRowSpan(1);
                        //虚拟维度列维度因为不包括明细固定为1
                        reportCalcValNew.setColSpan(1);
                        //非明细值
                        reportCalcValNew.setDataCell(false);
                        reportCalcValNew.setValueType(reportValueTypeNew);
                        reportCalcValNew.setDimensionId(expandDim.getId());
                        reportCalcValNew.setDimensionName(expandDim.getName());
                        reportCalcValNew.setDisplayVal(dimMember.getName());
                        reportCalcValNew.setValue(dimMember.getId());
                        reportCalcValNew.setEnable(false);
                        // The parent node is looked up by the expanded cell's own row and column,
                        // which are still unchanged here because columns are rewritten only in the
                        // span loop below.
                        colDimValList.add(reportCalcValNew);
                        //构建维度树节点
                        buildCalcTreeNode(colTree, reportCalcValNew, reportCalcVal.getRow(), reportCalcVal.getCol(), false, false);
                    }
                }
                //增加的列数
                addColCount = expandCalcList.size() * adJustMemberScope.size() - expandCalcList.size();
                // The net gain is n*m - n columns, so 2 expanded cells and 3 members add 6 - 2 =
                // 4; on the deepest row each cell will span m columns.
                int tempColSpan = adJustMemberScope.size();
                // Walks the header rows of this dimension from deepest to top, using the row
                // numbers actually present.
                List<int[]> prevRowSpans = null;
                for (Integer i : expandCalcAllMap.descendingKeySet()) {
                    int tempStartColIndex = vimDimStartColIndex;
                    List<ReportCalcVal> reportCalcValS = expandCalcAllMap.get(i);
                    List<int[]> currRowSpans = new ArrayList<>();
                    for (ReportCalcVal reportCalcVal : reportCalcValS) {
                        // On higher rows the span starts at 0 and collects the new spans of child
                        // cells whose original column lies in this cell's original range [col, col
                        // + colSpan).
                        int cellColSpan = prevRowSpans == null ? tempColSpan : 0;
                        if (prevRowSpans != null) {
                            for (int[] child : prevRowSpans) {
                                if (child[0] >= reportCalcVal.getCol() && child[0] < reportCalcVal.getCol() + reportCalcVal.getColSpan()) {
                                    cellColSpan += child[1];
                                }
                            }
                        }
                        // The original column is recorded before the cell is moved, because the
                        // row above matches its children by original columns.
                        currRowSpans.add(new int[]{reportCalcVal.getCol(), cellColSpan});
                        //重置原来虚拟维度所在的列数及colspan
                        reportCalcVal.setCol(tempStartColIndex);
                        reportCalcVal.setColSpan(cellColSpan);
                        tempStartColIndex += cellColSpan;
                    }
                    // Each cell one row up spans the total width of the cells below it that lay
                    // within its original columns. Example: 2 child cells of span 3 give span 6.
                    prevRowSpans = currRowSpans;
                    tempColSpan = tempStartColIndex - vimDimStartColIndex;
                }
            } else {
                //不存在现有虚拟维度 列维度仅存在一个明细维度 存在 本期金额 及 期初期末等 插入一列的可能性
                TemplateDim planAmtDim = colDimList.stream().filter(item -> item.getDetailDimType() == DetailDimType.PLAN_AMOUNT).findFirst().get();
                ReportCalcVal reportCalcVal = colDimValList.stream().filter(item -> item.getDimensionId().equals(planAmtDim.getDimensionId())).findFirst().get();
                // The new cells start at the plan-amount cell's column, so with that cell at
                // column 2 and 3 members they take columns 2 to 4.
                int startColIndex = reportCalcVal.getCol(), afterColIndex = startColIndex;
                //其他列需要增加行数的数据列表
                afterDataList = colDimValList.stream().filter(item -> item.getCol() > afterColIndex).collect(Collectors.toList());
                vimDimStartColIndex = startColIndex;
                // Only the plan-amount cell is replaced here, so the net gain is m - 1 columns and
                // that cell's span becomes m.
                for (int i = 0; i < adJustMemberScope.size(); i++) {
                    Long expandMemberId = adJustMemberScope.get(i);
                    DimMember dimMember = expandDimMemberMap.get(expandMemberId);
                    //构建虚拟维度集合
                    ReportCalcVal reportCalcValNew = new ReportCalcVal();
                    ReportValueType reportValueTypeNew = new ReportValueType();
                    reportValueTypeNew.setReportCellType(ReportCellType.TEXT);
                    reportCalcValNew.setCol(startColIndex++);
                    reportCalcValNew.setRow(colDimMaxRow + 1);
                    reportCalcValNew.setRowSpan(1);
                    //虚拟维度列维度因为不包括明细固定为1
                    reportCalcValNew.setColSpan(1);
                    //明细值
                    reportCalcValNew.setDataCell(true);
                    reportCalcValNew.setValueType(reportValueTypeNew);
                    reportCalcValNew.setDimensionId(expandDim.getId());
                    reportCalcValNew.setDimensionName(expandDim.getName());
                    reportCalcValNew.setDisplayVal(dimMember.getName());
                    reportCalcValNew.setValue(dimMember.getId());
                    // Unlike in the expanded branch, these new cells are enabled data cells.
                    reportCalcValNew.setEnable(true);
                    // The parent is looked up one row above the new cells at the plan-amount
                    // column; if no node sits there, the new node goes under the root.
                    colDimValList.add(reportCalcValNew);
                    //构建维度树节点
                    buildCalcTreeNode(colTree, reportCalcValNew, reportCalcValNew.getRow() - 1, vimDimStartColIndex, false, false);
                }
                //增加的列数
                addColCount = adJustMemberScope.size() - 1;
                //只重置原来虚拟维度所在的colspan
                reportCalcVal.setColSpan(adJustMemberScope.size());
            }
            // Cells left of the block get one more row of span so they reach the new header row;
            // the new cells start at this index and so are excluded.
            int beforeIndex = vimDimStartColIndex;
            //位于虚拟维度前的列数据 增加一行
            List<ReportCalcVal> beforeDataList = colDimValList.stream().filter(item -> item.getCol() < beforeIndex).collect(Collectors.toList());
            for (ReportCalcVal reportCalcVal : beforeDataList) {
                reportCalcVal.setRowSpan(reportCalcVal.getRowSpan() + 1);
            }
            //其他列需要增加行数的数据列表
            if(afterDataList != null) {
                // Cells right of the block also reach one row lower and move right by addColCount:
                // with one expanded cell at column 2 and 3 members, a cell at column 3 moves to
                // column 5.
                for (ReportCalcVal reportCalcVal : afterDataList) {
                    //增行
                    reportCalcVal.setRowSpan(reportCalcVal.getRowSpan() + 1);
                    //增列
                    reportCalcVal.setCol(reportCalcVal.getCol() + addColCount);
                }
            }
        }
    }

    /**
     * 构建虚拟维度的树节点
     * @param colTree 对应的树视图
     * @param currCalcVal 当前单元格数据
     * @param row 父节点目标行数
     * @param col 父节点列数
     * @param isSkip 是否跳过计算
     * @param isFrist 是否是首个位置
     */
    private void buildCalcTreeNode(ReportCalcTree colTree, ReportCalcVal currCalcVal, int row, int col, boolean isSkip, boolean isFrist) {
        // Falls back to the root when no node sits at the given row and column.
        ReportCalcValTreeNode parentNode = colTree.findNode(row, col);
        if(parentNode == null) {
            parentNode = colTree.getRoot();
        }
        List<ReportCalcValTreeNode> childrens = parentNode.getChildren();
        // An empty children list is replaced by a new one, which setChildren below stores back so
        // the new node is kept.
        if(EmptyUtil.isEmpty(childrens)) {
            childrens = new ArrayList<ReportCalcValTreeNode>(10);
        }
        ReportCalcValTreeNode virtualDimTreeNode = new ReportCalcValTreeNode();
        virtualDimTreeNode.setCalcVal(currCalcVal);
        virtualDimTreeNode.setParent(parentNode);
        virtualDimTreeNode.setSkipVal(isSkip);
        // Every call in this class passes false for both flags, so nodes are appended in call
        // order and the leaf count is left unchanged.
        if(isFrist) {
            childrens.add(0, virtualDimTreeNode);
        } else {
            childrens.add(virtualDimTreeNode);
        }
        parentNode.setChildren(childrens);
        //存在需要更新合并行数时设置叶子节点数
        if(isSkip) {
            parentNode.setLeafChildCnt(childrens.size());
        }
    }

}
