/*
 * Extends the V3 formula processing for position plans. After the parent action assigns formulas,
 * each summary row inside the inflow or outflow account-type block gets a SUM formula over only
 * the topmost subject rows of that block, in the same column. The constructor indexes the subject
 * dimension as top subject to all descendant ids. getAllFirstSubNodeFunction combines that index
 * with the template's subject row headers to decide which rows are topmost, and execute passes
 * each block's data cells through it. getSumFormula writes the chosen cells as Excel SUM text, and
 * getFormula parses that text into a Formula of operands joined by PLUS.
 * getPeriodSummaryOnOneLevelFilter limits a period summary cell to cells on its own row inside its
 * period node's column range.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.spread.utils.ExcelUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.ss.util.CellReference;

/**
 * 处理头寸计划的公式
 *
 */
public class PositionFormulaProcessAction extends FormulaProcessV3Action {

    // 科目维度编号
    private Long subjectDimId;
    // 科目维度中以科目T型账流入流出的科目为根节点的子节点封装，方便后续查找
    private Map<Long/*以科目T型账流入流出为科目维度子树根节点*/, Set<Long>> parentSubjectChildIdMap;

    /**
     * Builds parentSubjectChildIdMap once per action, mapping each top subject to its descendants
     * at every depth, so later lookups need no tree walk. subjectDim is used without a null check,
     * so the system must have a main SUBJECTS dimension.
     */
    public PositionFormulaProcessAction(FundPlanSystem system, ReportDataSource reportDataSource) {
        super(system, reportDataSource);

        // 项目科目维度
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        this.subjectDimId = subjectDim.getId();
        this.parentSubjectChildIdMap = new HashMap<>(64);
        // Members are sorted by ascending level so that, when a parent's level is lower than its
        // child's, the parent's own top is already in childTopIdMap by the time the child is
        // reached.
        List<AccountMember> allDimMemberList = subjectDim.getAllDimMemberList().stream().map(AccountMember.class::cast)
                .sorted(Comparator.comparing(DimMember::getLevel))
                .collect(Collectors.toList());

        // Example: root R, A under R, B under A. A maps to R (R has no entry, so R itself), B
        // takes A's entry R, and R's set ends as {A, B}.
        Map<Long/*科目ID*/, Long/*T型账的流入流出的科目ID|当前科目在项目科目维度里的顶级父节点*/> childTopIdMap = new HashMap<>(16);
        for (AccountMember accountMember : allDimMemberList) {
            Long parentId = accountMember.getParentId();
            // Members without a parent get no entry of their own; they only appear as the top of
            // their children.
            if (EmptyUtil.isEmpty(parentId)) {
                continue;
            }
            Long accountMemberId = accountMember.getId();
            // 如果没有提前添加子节点在项目科目维度中的顶级父节点
            childTopIdMap.putIfAbsent(accountMemberId, childTopIdMap.getOrDefault(parentId, parentId));
            // 在项目科目中T流入或流出的子节点
            Set<Long> allChildIds = parentSubjectChildIdMap.computeIfAbsent(childTopIdMap.get(accountMemberId), k -> new HashSet<>(16));
            allChildIds.add(accountMemberId);
        }

    }

    /**
     * Relies on super.execute having already set formulas. It then overwrites the formula only on
     * summary-row data cells inside the inflow or outflow block, and only the first
     * ReportCalcModel is handled.
     */
    @Override
    public void execute(ReportModel reportModel) {
        //给所有的公式单元格配置公式
        super.execute(reportModel);

        ReportCalcModel currReportCalcModel = reportModel.getReportCalcModelList().get(0);
        List<ReportCalcVal> rowDimValList = currReportCalcModel.getRowDimValList();
        List<ReportCalcVal> dataValList = currReportCalcModel.getDataValList();
        // Summary rows are those whose row header is marked as summary; rowTotalDataValList holds
        // every data cell on those rows, across all columns.
        List<Integer> rowTotalRowList = rowDimValList.stream().filter(ReportCalcVal::isSummary).map(ReportCalcVal::getRow).collect(Collectors.toList());
        List<ReportCalcVal> rowTotalDataValList = dataValList.stream().filter(item->rowTotalRowList.contains(item.getRow())).collect(Collectors.toList());
        // The ACCOUNTTYPE dimension must exist, since findFirst().get() throws
        // NoSuchElementException when it is absent.
        Dimension dimension = system.getDimList().stream().filter(item -> item.getDimType() == DimensionType.ACCOUNTTYPE).findFirst().get();
        List<DimMember> memberList = dimension.getMemberList();
        ReportCalcVal inReCalcVal = null;
        ReportCalcVal outCalcVal = null;
        // Each account-type member is matched to the first row header carrying its id. Members
        // whose number equals neither the INFLOW nor the OUTFLOW value are ignored, and a block
        // missing from the template stays null and is skipped below.
        for (DimMember dimMember : memberList) {
            Optional<ReportCalcVal> first = rowDimValList.stream().filter(item -> item.getValue() != null &&item.getValue().equals(dimMember.getId())).findFirst();
            if (!first.isPresent()){
                continue;
            }
            ReportCalcVal reportCalcVal = first.get();
            if (dimMember.getNumber().equals(FlowEnum.INFLOW.getValue())){
                inReCalcVal = reportCalcVal;
            }
            if (dimMember.getNumber().equals(FlowEnum.OUTFLOW.getValue())){
                outCalcVal = reportCalcVal;
            }
        }

        // Copied into locals that are never reassigned, so the lambdas in the loop can capture
        // them.
        ReportCalcVal inReportCalcVal = inReCalcVal;
        ReportCalcVal outReportCalcVal = outCalcVal;
        // 1. 按照指标列加汇总列
        // 2. 列合计走默认逻辑
        Function<List<ReportCalcVal>, List<ReportCalcVal>> allFirstSubNodeFunction = getAllFirstSubNodeFunction(currReportCalcModel);


        for (ReportCalcVal reportCalcVal : rowTotalDataValList) {
            // 流入
            if(inReportCalcVal != null && reportCalcVal.getRow() >= inReportCalcVal.getRow() && reportCalcVal.getRow() <= inReportCalcVal.getEndRow()){
                List<ReportCalcVal> inDataList = dataValList.stream().filter(item -> item.getRow() >= inReportCalcVal.getRow()
                        && item.getRow() < inReportCalcVal.getEndRow() && item.getCol() == reportCalcVal.getCol()).collect(Collectors.toList());

                // Keeping only the topmost subject rows avoids counting a subject and its
                // descendants twice when both appear in the block.
                List<ReportCalcVal> allFirstSubNode = allFirstSubNodeFunction.apply(inDataList);

                String sumFormula = getSumFormula(allFirstSubNode);
                // If no topmost cell remains, the text is "=SUM()" and getFormula returns null,
                // which is then set as the formula.
                reportCalcVal.setFormula(getFormula(sumFormula,reportCalcVal,allFirstSubNode));
            }
            // 流出
            if(outReportCalcVal != null && reportCalcVal.getRow() >= outReportCalcVal.getRow() && reportCalcVal.getRow() <= outReportCalcVal.getEndRow()){
                List<ReportCalcVal> outDataList = dataValList.stream().filter(item -> item.getRow() >= outReportCalcVal.getRow()
                        && item.getRow() < outReportCalcVal.getEndRow() && item.getCol() == reportCalcVal.getCol()).collect(Collectors.toList());
                List<ReportCalcVal> allFirstSubNode = allFirstSubNodeFunction.apply(outDataList);

                String sumFormula = getSumFormula(allFirstSubNode);
                reportCalcVal.setFormula(getFormula(sumFormula,reportCalcVal,allFirstSubNode));
            }
        }
    }

    /**
     * 根据T型账的流入或流出科目和科目维度树父子关系，得到当前模板最顶级的使用到T型账流入或流出的科目。
     */
    private Function<List<ReportCalcVal>, List<ReportCalcVal>> getAllFirstSubNodeFunction(ReportCalcModel currReportCalcModel) {
        // Only row headers of the subject dimension are considered. The work is done once here,
        // and the returned function just filters against the two results.
        List<ReportCalcVal> rowDimValList = currReportCalcModel.getRowDimValList()
                .stream()
                .filter(rcv -> Objects.equals(rcv.getDimensionId(), this.subjectDimId))
                .collect(Collectors.toList());

        // 当前科目维度中在流出流入子树里的科目，且表示的是科目树最顶部的引用T科目
        Set<Long> subjectTopWithFlowMemIds = new HashSet<>(16);
        // 已遍历科目的所有子科目，若已记录的科目是其中之一，则将其从顶级科目中移除
        Set<Long> currentSubjectAllChildIds = new HashSet<>(128);
        // 行科目信息 由于合并单元格，维度行也会变化
        Map<Integer, Long> rowSubjectIdMap = new HashMap<>(rowDimValList.size());
        // The outcome does not depend on row order, because the intersection is taken against all
        // tops kept so far. Example: rows R, A, B with R the top of A and B. After R, tops are {R}
        // and children {A, B}; after A, tops become {R, A} and A is removed; the same happens to
        // B, leaving {R}.
        for (ReportCalcVal rowDimVal : rowDimValList) {
            // 跳过汇总行
            if (rowDimVal.isSummary()) {
                continue;
            }

            // Every row from the header's own row to its end row is mapped, and putIfAbsent keeps the
            // first subject seen, so a merged header covers its own rows without overwriting earlier ones.
            Long currentSubjectMemId = (Long) rowDimVal.getValue();
            for (int i = rowDimVal.getRow(); i <= rowDimVal.getEndRow(); i++) {
                rowSubjectIdMap.putIfAbsent(i, currentSubjectMemId);
            }

            subjectTopWithFlowMemIds.add(currentSubjectMemId);
            // Only a subject that is a key of parentSubjectChildIdMap adds descendants; other
            // subjects add nothing and stay tops unless such a key covering them appears.
            currentSubjectAllChildIds.addAll(this.parentSubjectChildIdMap.getOrDefault(currentSubjectMemId, Collections.emptySet()));

            Collection intersection = CollectionUtils.intersection(currentSubjectAllChildIds, subjectTopWithFlowMemIds);
            if (EmptyUtil.isNoEmpty(intersection)) {
                subjectTopWithFlowMemIds.removeAll(intersection);
            }
        }

        // A data cell is kept when its row maps to a kept top subject; rows without a subject
        // header fall back to 0L.
        return (List<ReportCalcVal> dataList) -> {
            return dataList.stream()
                    .filter(
                            rcv -> subjectTopWithFlowMemIds.contains(rowSubjectIdMap.getOrDefault(rcv.getRow(), 0L))).collect(Collectors.toList());
        };
    }

    /**
     * Returns, for each summary cell, a test of which cells it may include; every early return
     * accepts every cell.
     */
    @Override
    protected Function<ReportCalcVal, Predicate<ReportCalcVal>> getPeriodSummaryOnOneLevelFilter(ReportCalcModel reportCalcModel, Predicate<Integer> rowLittleSumFilter, boolean isSum) {
        if (isSum) {
            return currentLittleSumCell -> reportCalcVal -> true;
        }

        ReportTemplate template = this.report.getTemplate();
        List<TemplateDim> colDimList = template.getColDimList();

        // The period dimension with the lowest level in the column header sets how deep the column
        // tree is walked below.
        Optional<TemplateDim> templateDimOptional = colDimList.stream()
                .filter(td -> td.getDimType() == DimensionType.PERIOD)
                .sorted(Comparator.comparing(TemplateDim::getLevel))
                .findFirst();

        // 如果是一个表头无期间维度，则全部按照汇总
        if (!templateDimOptional.isPresent()) {
            return currentLittleSumCell -> reportCalcVal -> true;
        }

        ReportPeriodType reportPeriodType = this.report.getReportPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        // 如果当前方案没有设置明细期间类型，则无法按照期间进行分类处理
        if (detailPeriodType == null) {
            return currentLittleSumCell -> reportCalcVal -> true;
        }

        ReportCalcTree colTree = reportCalcModel.getColTree();
        ReportCalcValTreeNode root = colTree.getRoot();

        TemplateDim templateDim = templateDimOptional.get();
        // When rowLittleSumFilter accepts the summary cell's row, the cell is a row-level summary
        // and accepts every cell.
        return currentLittleSumCell -> reportCalcVal -> {
            // 汇总的只传递行
            if (rowLittleSumFilter.test(currentLittleSumCell.getRow())) {
                return true;
            }

            // 获取当前汇总单元格的所属期间结点（期间维度）的父结点在单元树中属于哪个结点中
            List<ReportCalcValTreeNode> children = root.getChildren();
            int currentCol = currentLittleSumCell.getCol();
            // Descends from the root's children once per level above 1, each time entering the
            // node whose column span covers the summary cell's column. Example: a period dimension
            // at level 3 descends twice. If no node covers the column, the search stops at the
            // current level.
            for (int level = templateDim.getLevel(); level > 1; level--) {
                Optional<ReportCalcValTreeNode> first = children.stream()
                        .filter(node -> node.getCol() <= currentCol && node.getCol() + node.getColSpan() - 1 >= currentCol)
                        .findFirst();
                if (!first.isPresent()) {
                    break;
                }

                children = first.get().getChildren();
            }

            // 若结点有汇总单元格，则当且仅当该结点对应的汇总单元格的头在结点对应的编辑单元格或汇总单元格的头或尾里才可以添加该汇总单元格的公式
            // 判断是否在结点下的编辑单元格
            Optional<ReportCalcValTreeNode> first = children.stream()
                    .filter(node -> Objects.equals(node.getCalcVal().getDimensionId(), templateDim.getDimensionId()))
                    .filter(ReportCalcValTreeNode::isSummary)// 如果有汇总，默认找第一个汇总
                    .filter(reportCalcValTreeNode -> reportCalcValTreeNode.getRow() == templateDim.getLevel() - 1)
                    .filter(reportCalcValTreeNode -> reportCalcValTreeNode.getCol() == currentLittleSumCell.getCol()) // 下一级汇总的汇总
                    .findFirst();

            if (!first.isPresent()) {
                // Fallback: a period node counts when the summary column lies after its first
                // column and at most one past its last. Example: a node at column 3 with span 4
                // covers columns 3 to 6, and it is picked for summary column 7, which sits right
                // after it.
                first = children.stream()
                        .filter(node -> Objects.equals(node.getCalcVal().getDimensionId(), templateDim.getDimensionId()))
                        .filter(rcv -> currentCol > rcv.getCol() && currentCol <= rcv.getCol() + rcv.getColSpan())
                        .findFirst();
            }

            // 如果找不到，只能说明当前结点维度的期间维度信息存在问题
            if (!first.isPresent()) {
                return true;
            }

            ReportCalcValTreeNode treeNode = first.get();
            // 获取当前公式汇总单元格要包含的编辑单元格所在的列
            int colStart = treeNode.getCol();
            // colEnd is the last covered column; for column 3 with span 4 it is 6.
            int colEnd = colStart + treeNode.getColSpan() - 1;

            if (treeNode.isSummary()) {
                // A summary node takes its range from its parent. With the same dimension it uses
                // the parent's full span; otherwise the range runs from the parent's first child
                // to the summary node's own column.
                ReportCalcValTreeNode parent = treeNode.getParent();

                Long summaryCellDimensionId = treeNode.getCalcVal().getDimensionId();
                Long parentCellDimensionId = parent.getCalcVal().getDimensionId();
                List<ReportCalcValTreeNode> parentChildren = parent.getChildren();

                // 如果与父结点为同一维度，则从父结点所在列开始，
                // 否则从父结点的第一个子结点所在列开始
                colStart = Objects.equals(summaryCellDimensionId, parentCellDimensionId) ?
                        parent.getCol() :
                        parentChildren.get(0).getCol();
                // 如果是同一个维度，则按照父节点结算；若不是从父节点而来，则按照当前结点的列确认
                colEnd = Objects.equals(summaryCellDimensionId, parentCellDimensionId) ?
                        colStart + parent.getColSpan() - 1 :
                        treeNode.getCol();
            }

            // 若头尾在该区域内，并且行为同一行，则保留该汇总单元格，否则，不保留
            return colStart <= reportCalcVal.getCol() && colEnd > reportCalcVal.getCol()
                    && currentLittleSumCell.getRow() == reportCalcVal.getRow();
        };
    }



    /**
     * 根据汇总单元格下的单元格引用计算区域汇总单元格
     */
    private String getSumFormula(List<ReportCalcVal> dataList) {
        // CellReference takes a zero-based row and column, so the cell at row 4, column 2 is
        // written as C5. Addresses are joined by commas in list order, and an empty list gives
        // "=SUM()".
        String sumFormulaText = "=SUM(%s)";
        List<String> positionList = new ArrayList<>(dataList.size());
        for (ReportCalcVal reportCalcVal : dataList) {
            String excelPosition = new CellReference(reportCalcVal.getRow(), reportCalcVal.getCol()).formatAsString();
            positionList.add(excelPosition);
        }
        return String.format(sumFormulaText, String.join(",", positionList));
    }

    /**
     * Turns the SUM text back into a Formula: leftVal names the target cell, and the operator
     * deque alternates operands with symbols. Example: "=SUM(C5,D6)" becomes "C5,D6", which splits
     * into C5 and D6 with one comma, giving C5, PLUS, D6.
     */
    private Formula getFormula(String excelFormula,ReportCalcVal leftCalcVal,List<ReportCalcVal>  dataValList){
        Formula formula = new Formula();

        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(new CellReference(leftCalcVal.getRow(), leftCalcVal.getCol()).formatAsString());
        formula.setLeftVal(leftOperationVal);

        Deque<IFormulaOperator> operator = new LinkedList<>();
        // Every closing parenthesis is removed, not just the last, so only a flat list of
        // addresses or numbers is expected.
        excelFormula = excelFormula.replaceAll("=SUM\\(", "");
        excelFormula = excelFormula.replaceAll("\\)", "");
        // An empty body means there was nothing to sum, so null is returned instead of a formula.
        if (StringUtils.isEmpty(excelFormula)) {
            return null;
        }

        String regEx = "\\+|\\-|\\,";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(excelFormula);

        String[] excelPostArr = p.split(excelFormula);
        // Separators are collected in the same order as the operands they sit between. find is
        // called at most once per operand, so symbolArr never holds more entries than there are
        // operands.
        List<String> symbolArr = new ArrayList<>(excelPostArr.length - 1);
        if (excelPostArr.length > 0) {
            for (int count = 0; count < excelPostArr.length; count++) {
                if (m.find()) {
                    symbolArr.add(m.group());
                }
            }
        }
        for (int i = 0; i < excelPostArr.length; i++) {
            //SUM(J20,K21)中的J20、K21，作为一个运算元素
            String excelPost = excelPostArr[i];
            boolean numeric = NumberUtils.isNumber(excelPost);
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(excelPost);
            // An address operand takes its value from the matching cell in dataValList. If no cell
            // matches or its value is null, the operand keeps only its name.
            if (!numeric) {
                int row = ExcelUtils.pos2Y(excelPost);
                int col = ExcelUtils.pos2X(excelPost);
                dataValList.stream().filter(item -> item.getRow() == row && item.getCol() == col).findFirst()
                        .ifPresent(item -> {
                            if (item.getValue() != null) {
                                rightVal.setValue(item.getValue().toString());
                            }
                        });
            } else {
                // A numeric token is stored as a constant, with its own text as the value.
                rightVal.setValue(excelPost);
                rightVal.setValType(FormulaOperationValType.CONSTANT);
            }
            operator.add(rightVal);

            // 添加符号位
            if (i < symbolArr.size()) {
                // A comma from the SUM list becomes PLUS, so the formula is an addition chain; a +
                // or - goes through FormulaSymbolEnum.getBySymbol.
                if (",".equalsIgnoreCase(symbolArr.get(i))) {
                    FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
                    operator.add(addSymbol);
                } else {
                    FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(symbolArr.get(i)));
                    operator.add(addSymbol);
                }
            }
        }
        formula.setOperator(operator);
        return formula;
    }
}
