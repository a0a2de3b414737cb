/*
 * Rolls report data up an organisation-style hierarchy held in the index tree. Dimensions to roll
 * up are registered with addSumDimension. rebuildData runs the inherited build and then, for
 * non-detail templates, sorts the tree leaves deepest level first for each registered dimension
 * and applies the consumer from getSumAction to every leaf. That consumer gives a parent-org leaf
 * with no data one new ReportData holding the summed amounts of its direct child-org leaves that
 * share its other dimension values. All leaf data is then written back into the report.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class AnalysisReportDataDimensionSumService extends AbstractAnalysisReportDataBuildService {
    /**
     * Dimension ids to roll up, in registration order; each is processed in turn in rebuildData.
     */
    private List<Long> sumDimensionIds = new ArrayList<>(4);

    public AnalysisReportDataDimensionSumService(AbstractAnalysisReportDataBuildService abstractAnalysisReportDataBuildService) {
        super(abstractAnalysisReportDataBuildService);
    }

    /**
     * Returns this so that several registrations can be chained.
     */
    public AnalysisReportDataDimensionSumService addSumDimension(Long dimensionId) {
        this.sumDimensionIds.add(dimensionId);
        return this;
    }

    @Override
    protected void rebuildData() {
        super.rebuildData();
        // With no registered dimension the method returns before the tree is read or the report's
        // data list is replaced.
        if (EmptyUtil.isEmpty(sumDimensionIds)) {
            return;
        }

        // 明细模板不做汇总
        if (analysisTemplate.getTemplateType().isDetail()) {
            return;
        }

        // One leaf list is fetched and reused for every dimension, so rows summed for an earlier
        // dimension are already on the leaves when a later dimension is processed.
        DimensionIndexTree indexTree = analysisReport.getIndexTree(system);
        List<TreeNode> leafList = indexTree.getLeafList();

        // 1. 获得要汇总的组织维度
        for (Long dimensionId : sumDimensionIds) {
            Dimension orgDimension = system.getMainDimensionByDimensionId(dimensionId);
            List<DimMember> allDimMemberList = orgDimension.getAllDimMemberList();
            // When ids repeat, the first member is kept, so toMap does not throw on duplicates.
            Map<Long, DimMember> dimMemberMap = allDimMemberList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));

            // 按层级降序
            Function<TreeNode, Integer> compare = compareFun(orgDimension, dimMemberMap);

            // 汇总Action
            Consumer<TreeNode> sumAction = getSumAction(orgDimension, dimMemberMap);
            // 2. 从最深层级开始逐级汇总
            leafList.stream().sorted(Comparator.comparing(compare::apply))
                    .forEach(sumAction::accept);
        }

        // Runs once after all dimensions: leaves with a null list are skipped and every element is
        // cast to ReportData, so the report ends up holding exactly the rows now on the leaves.
        List<ReportData> reportDataList = leafList.stream()
                .map(TreeNode::getDataList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(ReportData.class::cast)
                .collect(Collectors.toList());
        analysisReport.setReportDataList(reportDataList);
    }

    /**
     * Public and overridden by the clean service; the parent-children map and index tree are built
     * once per dimension and captured by the returned consumer.
     */
    public Consumer<TreeNode> getSumAction(Dimension orgDimension, Map<Long, DimMember> dimMemberMap) {
        Long orgDimensionId = orgDimension.getId();
        DimensionIndexTree indexTree = analysisReport.getIndexTree(system);

        // Direct children only: with 10 → 11 → 111, parent 10 maps to {11}, so a grandparent
        // reaches grandchild amounts only through its child's summed row.
        Map<Long, Set<Long>> parentChildrenMap = dimMemberMap.values()
                .stream()
                .filter(dimMember -> EmptyUtil.isNoEmpty(dimMember.getParentId()))
                .collect(Collectors.groupingBy(DimMember::getParentId, Collectors.mapping(DimMember::getId, Collectors.toSet())));

        return treeNode -> {

            DimensionInfoBean dimInfoBean = treeNode.getDimInfoBean();

            // 当前节点的组织成员
            Object memberId = dimInfoBean.getMemberByDimensionId(orgDimensionId);
            if (EmptyUtil.isEmpty(memberId)) {
                return;
            }

            DimMember dimMember = dimMemberMap.get(memberId);
            if (Objects.isNull(dimMember)) {
                return;
            }

            // 没有子组织时不需要处理
            if (!parentChildrenMap.containsKey(memberId)) {
                return;
            }

            Set<Long> childrenId = parentChildrenMap.get(memberId);
            if (EmptyUtil.isEmpty(childrenId)) {
                return;
            }

            List<Object> currentNodeDataList = treeNode.getDataList();
            // A null list is replaced by an empty one attached to the node, so the summed row
            // added at the end stays on the leaf.
            if (Objects.isNull(currentNodeDataList)) {
                currentNodeDataList = new ArrayList<>(2);
                treeNode.setDataList(currentNodeDataList);
            }

            // Only the first element is checked; any existing row counts as existing parent data.
            ReportData sumRd =
                    EmptyUtil.isEmpty(currentNodeDataList) ? null : (ReportData) currentNodeDataList.get(0);

            // 父组织已经存在数据时，不汇总
            if (sumRd != null) {
                return;
            }

            // One copy is reused for all children, with only the org value replaced on each pass.
            DimensionInfoBean copy = dimInfoBean.copy();
            /*
             * 将子组织的数据汇总到父节点
             */
            for (Long childId : childrenId) {
                copy.replaceValueIfContains(orgDimensionId, childId);

                // 获得子组织节点
                TreeNode orgLeafNode = indexTree.find(copy);
                if (Objects.isNull(orgLeafNode)) {
                    continue;
                }

                List<Object> dataList = orgLeafNode.getDataList();
                if (EmptyUtil.isEmpty(dataList)) {
                    continue;
                }
                for (Object data : dataList) {
                    if (!(data instanceof ReportData)) {
                        continue;
                    }
                    ReportData rd = (ReportData) data;
                    // The first usable child row is cloned into the sum and every later row from
                    // any child adds to that same object, so a parent gets at most one summed row;
                    // children with plan 100 and 50 give the parent plan 150.
                    sumRd = createIfNeed(sumRd, rd, childId, memberId);
                    if (sumRd == null) {
                        continue; // 维度值中找不到子组织时跳过该条数据
                    }
                    addAmount2ReportCurrency(sumRd, rd);
                }
            }
            // 汇总完成，添加当前节点
            if (sumRd != null) {
                // If no child contributed, the parent's list stays empty.
                currentNodeDataList.add(sumRd);
            }
        };
    }

    /**
     * Adds all six amount kinds from the child row onto the summed row.
     */
    private void addAmount2ReportCurrency(ReportData sumRd, ReportData childRd) {
        sumRd.addPlanAmt(childRd.getPlanAmt());
        sumRd.addLockAmt(childRd.getLockAmt());
        sumRd.addActAmt(childRd.getActAmt());
        sumRd.addReportPlanAmt(childRd.getReportPlanAmt());
        sumRd.addOriginalPlanAmt(childRd.getOriginalPlanAmt());
        sumRd.addPlanReferenceAmt(childRd.getPlanReferenceAmt());
    }

    /**
     * Returns the existing sum unchanged; otherwise it clones the child row, swaps the child org
     * id for the parent id in its dimension values and zeroes the amounts.
     */
    private ReportData createIfNeed(ReportData sumRd, ReportData rd, Long orgId, Object parentId) {
        if (sumRd != null) {
            return sumRd;
        }
        // 不存在则克隆一份
        sumRd = new ReportData(rd);
        int index = rd.getDimValList().indexOf(orgId);
        // When the clone's dimension values do not contain the child org id it returns null, and
        // the caller tries cloning again from the next row.
        if (index == -1) {
            return null;
        }

        // 把原来的子组织值替换为父组织值
        sumRd.getDimValList().set(index, parentId);

        // 清空金额，随后逐条累加
        sumRd.clearAmt();
        return sumRd;
    }

    /**
     * Sort key equal to the negated member level, so levels 3, 2 and 1 give -3, -2 and -1 and the
     * deepest leaves are summed first. A parent then already holds its summed row before the
     * grandparent reads it. Leaves with no org value or an unknown member get 1 and come after
     * members of level 0 or more.
     */
    private Function<TreeNode, Integer> compareFun(Dimension orgDimension, Map<Long, DimMember> dimMemberMap) {
        return treeNode -> {
            Object member = treeNode.getDimInfoBean().getMemberByDimensionId(orgDimension.getId());
            if (EmptyUtil.isEmpty(member)) {
                return 1;
            }
            DimMember dimMember = dimMemberMap.get(member);
            if (Objects.isNull(dimMember)) {
                return 1;
            }
            // 级次越大， index 越前
            return 0 - dimMember.getLevel();
        };
    }
}
