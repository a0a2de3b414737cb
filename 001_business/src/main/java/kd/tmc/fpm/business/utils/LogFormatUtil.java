/*
 * Renders report data and dimension paths as text for logs. Dimension and member ids become member
 * names through a FundPlanSystem, joined with '/'. Each report data line also lists its amounts
 * and ids, and records and paths are separated by CRLF. checkRepeatData uses the same formatting
 * to show records that fall on one index-tree node. formatReportDataByFilter loads the system
 * itself before formatting a filtered subset.
 */
package kd.tmc.fpm.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.DimensionIndexTreeGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategy;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategyFactory;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 日志格式化打印工具类
 */
public class LogFormatUtil {

    public static String formatReportData(ReportData reportData, FundPlanSystem fundPlanSystem) {
        return formatReportData(Collections.singletonList(reportData), fundPlanSystem);
    }

    /**
     * Returns the formatted group for the first node that receives a second record. Returns an
     * empty string when every record lands on its own node or finds none.
     */
    public static String checkRepeatData(Report report, FundPlanSystem fundPlanSystem) {
        // The index tree is built fresh on each call, so data added to its nodes below does not
        // carry over into other calls.
        IndexTreeGenerateStrategy strategy = IndexTreeGenerateStrategyFactory.createReportDataStrategy(report, fundPlanSystem);
        DimensionIndexTreeGenerator generator = new DimensionIndexTreeGenerator(strategy);
        DimensionIndexTree indexTree = generator.build();
        for (ReportData reportData : report.getReportDataList()) {
            List<Long> dimIdList = new ArrayList<>(reportData.getDimList().size());
            List<Object> dimMemIdList = new ArrayList<>(reportData.getDimList().size());
            List<Object> prepareDatas = reportData.getDimValList();
            for (int inx = 0; inx < reportData.getDimList().size(); inx++) {
                TemplateDim templateDim = reportData.getDimList().get(inx);
                // Detail dimensions are left out of the lookup key, so two records that differ
                // only in detail dimensions count as repeats.
                if (templateDim.getDimType() != DimensionType.DETAILDIM) {
                    dimIdList.add(templateDim.getDimensionId());
                    dimMemIdList.add(prepareDatas.get(inx));
                }
            }
            DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
            dimensionInfoBean.setDimensionIdList(dimIdList);
            dimensionInfoBean.setMemberIdList(dimMemIdList);
            TreeNode node = indexTree.find(dimensionInfoBean);
            // Records whose dimension values match no node are skipped.
            if (node != null) {
                node.addData(reportData);
                if (!CollectionUtils.isEmpty(node.getDataList()) && node.getDataList().size() > 1) {
                    List<ReportData> repeatData = node.getDataList().stream().map(item -> (ReportData) item).collect(Collectors.toList());
                    return formatReportData(repeatData, fundPlanSystem);
                }
            }
        }
        return "";
    }

    /**
     * For each record, the member names of its non-detail dimensions come first, then the amounts,
     * the record id and the report id, ending with CRLF. Each non-detail dimension must be a main
     * dimension of the system, and its value must be a Long member id.
     */
    public static String formatReportData(List<ReportData> reportDataList, FundPlanSystem fundPlanSystem) {
        StringBuilder sb = new StringBuilder();
        for (ReportData reportData : reportDataList) {
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dataDimValList = reportData.getDimValList();
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                if (!templateDim.isDetailDim()) {
                    Long dimensionId = templateDim.getDimensionId();
                    Dimension dimension = fundPlanSystem.getMainDimensionByDimensionId(dimensionId);
                    DimMember dimMember = dimension.getDimMemberById((Long) dataDimValList.get(i));
                    if (dimMember != null) {
                        sb.append(dimMember.getName()).append("/");
                    }
                }
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            // Each amount goes through CommonUtils.getValueIfNull and is printed with
            // toPlainString, without exponent notation.
            sb.append("planAmt:").append(CommonUtils.getValueIfNull(reportData.getPlanAmt()).toPlainString())
                    .append(",reportPlanAmt:").append(CommonUtils.getValueIfNull(reportData.getReportPlanAmt()).toPlainString())
                    .append(",originalPlanAmt:").append(CommonUtils.getValueIfNull(reportData.getOriginalPlanAmt()).toPlainString())
                    .append(",offsetAmt:").append(CommonUtils.getValueIfNull(reportData.getOffsetAmt()).toPlainString())
                    .append(",lockAmt:").append(CommonUtils.getValueIfNull(reportData.getLockAmt()).toPlainString())
                    .append(",holdLockAmt:").append(CommonUtils.getValueIfNull(reportData.getHoldLockAmt()).toPlainString())
                    .append(",actAmt:").append(CommonUtils.getValueIfNull(reportData.getActAmt()).toPlainString())
                    .append(",holdActAmt:").append(CommonUtils.getValueIfNull(reportData.getHoldActAmt()).toPlainString())
                    .append(",reportDataId:").append(reportData.getId())
                    .append(",reportId:").append(reportData.getReportId());
            sb.append("\r\n");
        }
        return sb.toString();
    }

    public static String formatDimensionBeanInfo(DimensionInfoBean dimensionInfoBean, FundPlanSystem system) {
        return formatDimensionBeanInfo(Collections.singletonList(dimensionInfoBean), system);
    }

    public static String formatDimensionBeanInfo(List<DimensionInfoBean> dimensionInfoBeanList, FundPlanSystem system) {
        StringBuilder sb = new StringBuilder();
        // Members of all main dimensions are indexed by id once; for a duplicate id the first
        // member wins.
        Map<Long, DimMember> dimMemberMap = system.getMainDimList().stream().map(Dimension::getAllDimMemberList)
                .filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        for (DimensionInfoBean dimensionInfoBean : dimensionInfoBeanList) {
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            List<Object> memberIdList = dimensionInfoBean.getMemberIdList();
            // Member ids are read at the positions of the dimension ids, so the member list must
            // be at least as long; ids with no known member are skipped.
            for (int i = 0; i < dimensionIdList.size(); i++) {
                DimMember dimMember = dimMemberMap.get((Long) memberIdList.get(i));
                if (!Objects.isNull(dimMember)) {
                    sb.append(dimMember.getName()).append("/");
                }
            }
            sb.append("\r\n");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * The system is loaded from the first record, so the list must not be empty and all records
     * are expected to share that system. The filters are combined with AND; with none, every
     * record is kept.
     */
    public static String formatReportDataByFilter(List<ReportData> sourceData, Predicate<ReportData>... filter) {
        FundPlanSystem system = new DimensionRepository().loadSystem(sourceData.get(0).getSystemId());
        List<ReportData> res = sourceData.stream().filter(Arrays.stream(filter)
                .reduce(Predicate::and).orElse(t -> true)).collect(Collectors.toList());
        return formatReportData(res, system);
    }

    public static String getPaths(List<TreeNode> treeNodeList, FundPlanSystem fundPlanSystem) {
        // Nodes without dimension info are skipped.
        List<DimensionInfoBean> dimensionInfoBeanList = treeNodeList.stream().map(TreeNode::getDimInfoBean).filter(Objects::nonNull).collect(Collectors.toList());
        return formatDimensionBeanInfo(dimensionInfoBeanList, fundPlanSystem);
    }

    /**
     * Unlike formatReportData, this includes every dimension value, detail ones too, and looks
     * each up by its raw object. Null values and values missing from the map are skipped. Returns
     * an empty string for a null record or an empty map.
     */
    public static String formatRDDimensionValue(ReportData reportData, Map<Object, DimMember> dimMemberMap) {
        if (reportData == null || EmptyUtil.isEmpty(dimMemberMap)) {
            return "";
        }
        return reportData.getDimValList().stream().filter(Objects::nonNull).map(dimMemberMap::get).filter(Objects::nonNull).map(DimMember::getName).collect(Collectors.joining("/"));
    }
}
