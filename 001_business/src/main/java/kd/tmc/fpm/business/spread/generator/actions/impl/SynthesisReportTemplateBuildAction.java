/*
 * Changes the column-tree step for period members that were explicitly chosen as detail periods,
 * but only for a static report whose period spans more than one member. It finds the tree level
 * holding the period dimension's nodes. For each scope member with exactly one child of the same
 * number, it replaces the matching node's children with a single virtual node that carries the
 * next level down, and marks that node as a roll cell. The constructors only pass the system, data
 * source and level-show dimensions to ReportTemplateBuildV2Action.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcVirtualTreeNode;

/**
 * 综合查询-报表
 * 期间维度为区间且主动选择了详细期间时，将对应的汇总节点下的子节点替换为虚拟节点
 */
public class SynthesisReportTemplateBuildAction extends ReportTemplateBuildV2Action {

    public SynthesisReportTemplateBuildAction(FundPlanSystem system, ReportDataSource report, List<DimensionType> needLevelShowDimList) {
        super(system, report, needLevelShowDimList);
    }

    public SynthesisReportTemplateBuildAction(FundPlanSystem system, ReportDataSource report) {
        super(system, report);
    }

    @Override
    protected void replaceDetailPeriodWithVirtualNode(ReportCalcValTreeNode colRoot, List<TemplateDim> dimList, DimLocation location) {
        // The result is empty when the location has no period dimension or that dimension holds no
        // detail members.
        Optional<TemplateDim> first = getPeriodDimContainDetail(colRoot, dimList, location);
        if (!first.isPresent()) {
            // 不是 期间维度 或者期间维度下不包含 详细成员 就不用处理
            return;
        }
        TemplateDim templateDim = first.get();
        List<Long> memberScope = templateDim.getMemberScope();
        // Only the first report period type of the system is consulted.
        ReportPeriodType reportPeriodType = system.getReportTypeList().get(0);
        if (reportPeriodType.getDetailPeriodType() == null) {
            // 报表类型没有详细期间的type信息时不处理
            return;
        }
        if (!(report instanceof Report)) {
            // 不是静态报表时不处理
            return;
        }
        Report typedReport = (Report) report;
        // A single period member means the report covers one period, not a range.
        if (typedReport.getPeriodMemberList().size() == 1) {
            //不是区间时，就不用替换。
            return;
        }
        int level = templateDim.getLevel();
        // 找到期间维度所有要渲染的节点
        List<ReportCalcValTreeNode> periodParentNodes = Collections.singletonList(colRoot);
        // Walks down level minus one steps from colRoot to reach the parents of the period nodes:
        // level 1 keeps colRoot itself, level 2 gives its children and level 3 its grandchildren.
        // If the tree runs out of nodes first, the last non-empty level found is kept.
        for (List<ReportCalcValTreeNode> tempChildren = colRoot.getChildren();
             level > 1 && !EmptyUtil.isEmpty(tempChildren);
             tempChildren = tempChildren.stream()
                     .map(ReportCalcValTreeNode::getChildren)
                     .flatMap(Collection::stream)
                     .collect(Collectors.toList()),
             level--) {
            periodParentNodes = tempChildren;
        }
        // 从periodParentNodes 开始，处理期间是区间且存在详细期间的节点
        for (ReportCalcValTreeNode parentNode : periodParentNodes) {
            // Only children of the period dimension are kept, copied into a new list so that
            // removing total nodes below leaves the tree itself unchanged.
            List<ReportCalcValTreeNode> children = new ArrayList<>(parentNode.getChildren().stream()
                    .filter(node -> Objects.equals(templateDim.getDimensionId(), node.getCalcVal().getDimensionId()))
                    .collect(Collectors.toList()));
            if (EmptyUtil.isEmpty(children)) {
                continue;
            }
            // 如果展示在第一层 且存在合计节点 ，不需要显示出一个合计列
            children.removeIf(node -> templateDim.getLevel() == 1 && node.isTotalSummary());
            // Index i picks both the scope member and its node, so the filtered children are
            // expected to line up one-to-one, in order, with memberScope.
            for (int i = 0; i < memberScope.size(); i++) {
                Long periodMemberId = memberScope.get(i);
                // dimMemberMap comes from the parent class, and each scope id is expected to map
                // to a PeriodMember.
                PeriodMember periodMember = (PeriodMember) dimMemberMap.get(periodMemberId);
                // 根据 child的number判断是否为主动选择的详细期间
                if (periodMember.getChildren().size() == 1
                        && Objects.equals(periodMember.getNumber(), periodMember.getChildren().get(0).getNumber())) {
                    ReportCalcValTreeNode treeNode = children.get(i);
                    List<ReportCalcValTreeNode> rollChildren = treeNode.getChildren();
                    if (EmptyUtil.isEmpty(rollChildren)) {
                        continue;
                    }
                    // 取第一个子节点
                    ReportCalcValTreeNode rollDetailChildNode = rollChildren.get(0);
                    // 当前节点重置子信息重置
                    rollChildren.clear();
                    // 添加一个 虚拟节点 ，子节点为原第一个子节点的下一层信息
                    ReportCalcVirtualTreeNode virtualTreeNode = new ReportCalcVirtualTreeNode();
                    // The virtual node takes over only the first child's children; any other
                    // children of treeNode were dropped by the clear above.
                    virtualTreeNode.setChildren(rollDetailChildNode.getChildren());
                    treeNode.addChild(virtualTreeNode);
                    // Marks the node as a roll cell and keeps its own value from being skipped.
                    treeNode.setRollCell(true);
                    treeNode.setSkipVal(false);
                }
            }
        }
    }
}
