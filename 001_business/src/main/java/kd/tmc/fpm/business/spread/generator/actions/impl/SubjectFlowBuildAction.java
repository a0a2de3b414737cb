/*
 * Trims and re-rows the row headers of a template where both the account-type dimension and the
 * subject dimension sit on rows. For each account-type member in the template scope, it keeps only
 * those subject cells in that member's rows whose account flow type has the member's number, plus
 * summary cells. It removes the rest from both the row value list and the row tree. After the tree
 * is refreshed, the remaining subject cells of each flow are renumbered onto consecutive rows, and
 * each flow cell is moved and resized to cover them. When either dimension is missing from the
 * template or is not on rows, it returns without changing anything.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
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
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

/**
 * 科目流量构建
 */
public class SubjectFlowBuildAction implements IReportDataProcessAction {

    /**
     * Supplies the main account-type and subject dimensions with their members.
     */
    private FundPlanSystem system;
    /**
     * Supplies the template whose dimensions, scopes and locations drive the filtering.
     */
    private ReportDataSource report;

    public SubjectFlowBuildAction(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
    }

    @Override
    public void execute(ReportModel reportModel) {
        ReportTemplate template = report.getTemplate();
        Optional<TemplateDim> accountTypeOptional = template.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.ACCOUNTTYPE).findFirst();
        if (!accountTypeOptional.isPresent()) {
            return;
        }
        TemplateDim accountTypeTemDim = accountTypeOptional.get();
        Dimension accountTypeDim = system.getMainDimensionByDimType(DimensionType.ACCOUNTTYPE);
        List<DimMember> memberList = accountTypeDim.getMemberList();
        List<Long> accountTypeScope = accountTypeTemDim.getMemberScope();
        // Keeps the dimension's own member order, restricted to the template scope.
        List<DimMember> accountTypeMemberList = memberList.stream().filter(item -> accountTypeScope.contains(item.getId())).collect(Collectors.toList());
        //处理科目维度
        Optional<TemplateDim> accountOptional = template.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst();
        if (!accountOptional.isPresent()) {
            return;
        }
        TemplateDim accountTemDim = accountOptional.get();
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> subjectMemberList = subjectDim.getAllDimMemberList();
        List<Long> subjectScope = accountTemDim.getMemberScope();
        // Each subject member in scope is cast to AccountMember, so a member of another type
        // throws ClassCastException.
        List<AccountMember> accountMemberList = subjectMemberList.stream().filter(item -> subjectScope.contains(item.getId())).map(item -> (AccountMember) item).collect(Collectors.toList());
        ReportCalcModel templateModel = reportModel.getTemplateModel();
        ReportCalcTree rowTree = reportModel.getTemplateModel().getRowTree();
        // Both dimensions must sit on rows; otherwise nothing is changed.
        if (accountTypeTemDim.getLocation() != DimLocation.ROW || accountTemDim.getLocation() != DimLocation.ROW) {
            return;
        }
        List<ReportCalcVal> rowDimValList = templateModel.getRowDimValList();
        for (DimMember dimMember : accountTypeMemberList) {
            // A flow's header cell is the first row cell whose value equals the member id; members
            // without one are skipped.
            Optional<ReportCalcVal> currFlowRowOptional = rowDimValList.stream().filter(item -> item.getValue() != null && item.getValue().equals(dimMember.getId())).findFirst();
            if (!currFlowRowOptional.isPresent()) {
                continue;
            }
            ReportCalcVal currFlowCalcVal = currFlowRowOptional.get();
            //当前现金流所拥有的科目集合
            List<Long> currFlowAccountIdS = accountMemberList.stream().filter(item -> item.getFlowType().getNumber().equals(dimMember.getNumber())).map(AccountMember::getId).collect(Collectors.toList());
            //当前现金流量下 科目维度所在层级 拥有的无须展开的科目集合
            List<ReportCalcVal> currFlowNoSubjectList = rowDimValList.stream().filter(item -> item.getRow() >= currFlowCalcVal.getRow() && item.getRow() <= currFlowCalcVal.getEndRow() && item.getCol() == accountTemDim.getLevel() - 1 && !currFlowAccountIdS.contains(item.getValue()) && !item.isSummary()).collect(Collectors.toList());
            // Accounts are matched to a flow by flow-type number, not id. The subject column is
            // level minus one, so level 2 means column 1; cells there within the flow's rows [row,
            // endRow] are removed unless they are in the flow's set or are summary cells.
            rowDimValList.removeAll(currFlowNoSubjectList);
            //修改维度树
            Optional<ReportCalcValTreeNode> flowNodeOptional = rowTree.getRoot().getChildren().stream().filter(reportCalcValTreeNode -> reportCalcValTreeNode.getValue().equals(dimMember.getId())).findFirst();
            // Only direct children of the root are searched, and the flow node's children are
            // filtered by the same rule as the cells.
            if (!flowNodeOptional.isPresent()) {
                continue;
            }
            ReportCalcValTreeNode flowNode = flowNodeOptional.get();
            flowNode.getChildren().removeIf(node -> !currFlowAccountIdS.contains(node.getValue()) && !node.isSummary());
        }
        //刷新树 也刷新行数
        rowTree.refreshTree();
        //根据现金流量维度拼接科目维度
        List<ReportCalcVal> flowCalcList = rowDimValList.stream().filter(item -> item.getCol() == 0).sorted(Comparator.comparingInt(ReportCalcVal::getRow)).collect(Collectors.toList());
        // Flow cells come from column 0 in row order, so each earlier flow has already been moved
        // and resized when the next one is placed.
        for (int i = 0; i < flowCalcList.size(); i++) {
            ReportCalcVal reportCalcVal = flowCalcList.get(i);
            List<ReportCalcVal> currFlowSubjectList = rowDimValList.stream().filter(item -> item.getRow() >= reportCalcVal.getRow() && item.getRow() <= reportCalcVal.getEndRow() && item.getCol() == accountTemDim.getLevel() - 1).sorted(Comparator.comparingInt(ReportCalcVal::getRow)).collect(Collectors.toList());
            // Subject cells are gathered with the flow's current row range, before the flow cell
            // itself is moved below.
            int rowStart = reportCalcVal.getRow();
            if (i != 0) {
                ReportCalcVal lastData = flowCalcList.get(i - 1);
                // Each later flow starts right after the previous flow's end row: if that flow now
                // ends at row 1, this flow's subjects take rows 2, 3 and so on.
                rowStart = lastData.getEndRow() + 1;
            }
            for (ReportCalcVal subjectReportCalcVal : currFlowSubjectList) {
                subjectReportCalcVal.setRow(rowStart++);
            }
            // The span equals the number of kept subjects, so a flow with none gets span 0.
            reportCalcVal.setRowSpan(currFlowSubjectList.size());
            if (i != 0) {
                ReportCalcVal lastData = flowCalcList.get(i - 1);
                reportCalcVal.setRow(lastData.getEndRow() + 1);
            }
        }
    }
}
