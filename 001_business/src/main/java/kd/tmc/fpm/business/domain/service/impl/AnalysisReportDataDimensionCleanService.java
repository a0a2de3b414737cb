/*
 * Extends the organisation roll-up with a clean mode. rebuildData first runs the parent's summing
 * pass, and stops there unless the report needs cleaning; otherwise it sets the report's sum flag,
 * rebuilds the index tree and calls doRebuildData(false). getSumAction is overridden, so the
 * parent's pass calls this version as well. In clean mode, for org dimensions listed in the
 * report's sum dimension ids, the action clears the data of child-org leaves whenever their
 * parent-org leaf already has data. Otherwise it returns a consumer that does nothing.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class AnalysisReportDataDimensionCleanService extends AnalysisReportDataDimensionSumService {
    public AnalysisReportDataDimensionCleanService(AbstractAnalysisReportDataBuildService abstractAnalysisReportDataBuildService) {
        super(abstractAnalysisReportDataBuildService);
    }

    @Override
    protected void rebuildData() {

        // 先将子组织金额汇总到父组织
        super.rebuildData();
        if (!analysisReport.needClean()) { // 不是清理编制，直接退出
            return;
        }

        // 清理编制时，重新生成索引树并重新构建数据
        analysisReport.setNeedSum(true);
        // The sum flag is set on the report before the index tree is rebuilt and the data rebuilt
        // a second time.
        analysisReport.rebuildTree(system);

        doRebuildData(false);
    }

    @Override
    public Consumer<TreeNode> getSumAction(Dimension orgDimension, Map<Long, DimMember> dimMemberMap) {
        Long orgDimensionId = orgDimension.getId();

        // Both conditions are needed: the report is in clean mode and this org dimension is in the
        // report's own sum dimension ids; in every other case the no-op consumer at the end is
        // returned.
        if (analysisReport.needClean() && analysisReport.getSumDimensionIds().contains(orgDimensionId)) {

            DimensionIndexTree indexTree = analysisReport.getIndexTree(system);
            // Maps each parent id to the ids of its direct children, built only from members with
            // a non-empty parent id; members 11 and 12 under parent 10 give {10: {11, 12}}.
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
                if (EmptyUtil.isEmpty(currentNodeDataList)) { // 当前节点没有数据，直接跳过
                    return;
                }

                // 当前组织已有数据时，清除其下级组织节点的数据
                DimensionInfoBean copy = dimInfoBean.copy();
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
                    // The child leaf's list is emptied in place, so its rows are missing when the
                    // parent's rebuildData later gathers all leaf data into the report.
                    dataList.clear(); // 清理此Leaf节点
                }
            };
        }

        /*
         * 无需清理时不做任何处理
         */
        return t -> {
        };
    }
}
