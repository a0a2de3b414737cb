/*
 * Fills in missing net-inflow cells of a multidimensional analysis report from the matching inflow
 * and outflow cells. After the parent rebuild, rebuildData finds index-tree leaves whose dimension
 * combination contains the net-inflow account member and that have no data. For each one it looks
 * up the sibling leaves that differ only in the account dimension, and getPositiveData and
 * negativeData compute inflow minus outflow. The result is retagged with the net-inflow member,
 * attached to the leaf and appended to the report's data list.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.impl.AbstractAnalysisReportDataBuildService;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.FlowEnum;

/**
 * @description 多维分析资金流量补全净流入科目节点数据服务实现类
 */
public class MultiAnalysisNetInFlowReportDataService extends AbstractAnalysisReportDataBuildService {


    public MultiAnalysisNetInFlowReportDataService(AbstractAnalysisReportDataBuildService abstractAnalysisReportDataBuildService) {
        super(abstractAnalysisReportDataBuildService);
    }


    /**
     * @description 重写父类的重建数据方法
     */
    @Override
    protected void rebuildData() {
        // The parent rebuild runs first; the completion below then reads the index tree and the
        // report data list.
        super.rebuildData();
        // 返回维度索引树
        DimensionIndexTree indexTree = analysisReport.getIndexTree(system);
        // 根据维度类型获取科目维度
        Dimension accountTypeDim = system.getMainDimensionByDimType(DimensionType.ACCOUNTTYPE);
        // 所有科目
        Map<String, DimMember> subjectFlowMemberMap = accountTypeDim.getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getNumber, Function.identity(), (first, second) -> first));
        // 存在净流入科目
        DimMember netInFlowMember = subjectFlowMemberMap.get(FlowEnum.NETINFLOW.getValue());
        // Members are keyed by number, keeping the first when numbers repeat. Without a net-inflow
        // member there is nothing to complete.
        if (EmptyUtil.isEmpty(netInFlowMember)) {
            return;
        }
        // 返回指定包含净流入维度
        List<TreeNode> leafList = indexTree.getLeafList().stream()
                .filter(node -> node.getDimInfoBean().containsMemberId(netInFlowMember.getId()))
                .collect(Collectors.toList());
        // Only leaves whose dimension info includes the net-inflow member id are candidates.
        if (EmptyUtil.isEmpty(leafList)) {
            return;
        }
        // 科目维度的id
        Long accountTypeDimId = accountTypeDim.getId();
        // 报表数据模型
        List<ReportData> reportDataList = new ArrayList<>(216);
        // Leaves that already carry data are skipped, so computed values never replace stored
        // ones.
        for (TreeNode treeNode : leafList) {
            List<Object> dataList = treeNode.getDataList();
            // 已有数据的净流入节点无需补全
            if (EmptyUtil.isNoEmpty(dataList)) {
                continue;
            }
            DimensionInfoBean dimInfoBean = treeNode.getDimInfoBean();
            DimMember inFlowMember = subjectFlowMemberMap.get(FlowEnum.INFLOW.getValue());
            // The copy keeps the leaf's other dimension values, so swapping only the account value
            // finds the inflow leaf for the same combination.
            DimensionInfoBean copy = dimInfoBean.copy();
            copy.replaceValueIfContains(accountTypeDimId, inFlowMember.getId());
            TreeNode inFlowNode = indexTree.find(copy);
            DimMember outFlowMember = subjectFlowMemberMap.get(FlowEnum.OUTFLOW.getValue());
            // The same copy is reused and its account value swapped again, from inflow to outflow,
            // to find the outflow sibling; the inflow lookup must therefore happen first.
            copy.replaceValueIfContains(accountTypeDimId, outFlowMember.getId());
            TreeNode outFlowNode = indexTree.find(copy);
            Consumer<ReportData> dataConsumer = getNetInFlowDataConsumer(treeNode, netInFlowMember, reportDataList);
            calculateNetFlowData(dataConsumer, inFlowNode, outFlowNode);
        }
        // When no net value could be computed, the report's data list is left untouched.
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        analysisReport.getReportDataList().addAll(reportDataList);
    }


    /**
     * The computed record is copied from an inflow or outflow record, so its account dimension
     * still names that member. The consumer rewrites the first dimension slot whose dimension id
     * equals that of the net-inflow member.
     */
    private Consumer<ReportData> getNetInFlowDataConsumer(TreeNode treeNode, DimMember netInFlowMember, List<ReportData> reportDataList) {
        return (reportData) -> {
            if (reportData == null) {
                return;
            }
            List<TemplateDim> dimList = reportData.getDimList();
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                if (Objects.equals(templateDim.getDimensionId(), netInFlowMember.getDimensionId())) {
                    reportData.getDimValList().set(i, netInFlowMember.getId());
                    break;
                }
            }
            // The result is recorded both on the leaf and in the list that rebuildData later
            // appends to the report.
            treeNode.addData(reportData);
            reportDataList.add(reportData);
        };
    }

    /**
     * Net equals the sum of inflow amounts minus the sum of outflow amounts: inflows of 100 and 50
     * with an outflow of 30 give 120. Nothing is emitted when both sides are empty.
     */
    private void calculateNetFlowData(Consumer<ReportData> dataConsumer,TreeNode inFlowNode, TreeNode outFlowNode) {
        ReportData positiveData = getPositiveData(inFlowNode);
        positiveData = negativeData(positiveData, outFlowNode);
        if (positiveData != null) {
            dataConsumer.accept(positiveData);
        }
    }

    /**
     * @description 流出节点数据
     * @return kd.tmc.fpm.business.domain.model.report.ReportData
     */
    private ReportData negativeData(ReportData positiveData, TreeNode outFlowNode) {
        List<Object> dataList = outFlowNode.getDataList();
        if (EmptyUtil.isEmpty(dataList)) {
            return positiveData;
        }
        // With no inflow data, the template is taken from the first outflow record, so the result
        // is the negative outflow total; an outflow of 30 alone gives -30.
        if (positiveData == null) {
            positiveData = new ReportData((ReportData) dataList.get(0));
            positiveData.clearAmt();
        }
        dataList.stream().map(ReportData.class::cast).forEach(positiveData::subtract);
        return positiveData;
    }

    /**
     * @description 流入节点数据
     * @return kd.tmc.fpm.business.domain.model.report.ReportData
     */
    private ReportData getPositiveData(TreeNode inFlowNode) {
        List<Object> dataList = inFlowNode.getDataList();
        if (EmptyUtil.isEmpty(dataList)) {
            return null;
        }
        // The first record is copied and its amounts cleared, giving a zero-valued template that
        // keeps the dimension values. Every record, including the first, is then added to it.
        ReportData netInFlowReportData = new ReportData((ReportData) dataList.get(0));
        netInFlowReportData.clearAmt();
        dataList.stream().map(ReportData.class::cast).forEach(netInFlowReportData::add);
        return netInFlowReportData;
    }
}
