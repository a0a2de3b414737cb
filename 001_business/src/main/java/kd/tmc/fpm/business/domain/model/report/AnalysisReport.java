/*
 * Extends Report with analysis settings (report currency, flow, a map from subject to subject-flow
 * member, sum dimensions, a needSum flag and a statistics dimension) and ties report data to a
 * dimension index tree. getIndexTree builds the tree once through the analysis strategy from
 * IndexTreeGenerateStrategyFactory and caches it in indexTree. It then mounts each non-auxiliary
 * ReportData onto the node found for its dimension values. Mounting and getTreeNodeList both use
 * needIgnore to drop page dimensions from the lookup path, except those kept when needSum is false
 * and the dimension is in sumDimensionIds. getTreeNodeList needs the tree built first, so
 * getIndexTree must run before it.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.DimensionIndexTreeGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategy;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategyFactory;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class AnalysisReport extends Report {
    private static final Log logger = LogFactory.getLog(AnalysisReport.class);

    private Long reportCurrency;
    private String flow;
    /**
     * Maps a subject member id to its subject-flow member id; filled through
     * addSubjectMapSubjectFlowDim, with initial capacity 32.
     */
    private Map<Long, Long> subjectMapSubjectFlowDimMap = new HashMap<>(32);
    private Dimension subjectFlowDim;
    private AnalysisReportType analysisReportType;
    /**
     * Dimension ids that stay in the lookup path when needSum is false, even if they are page
     * dimensions.
     */
    private List<Long> sumDimensionIds = new ArrayList<>(2);
    private boolean needSum;
    /**
     * Only stored and returned; no other code in this class reads it.
     */
    private Long statisticsDim;

    public Long getReportCurrency() {
        return reportCurrency;
    }

    public void setReportCurrency(Long reportCurrency) {
        this.reportCurrency = reportCurrency;
    }

    public Map<Long, Long> getSubjectMapSubjectFlowDimMap() {
        return subjectMapSubjectFlowDimMap;
    }

    public void setSubjectMapSubjectFlowDimMap(Map<Long, Long> subjectMapSubjectFlowDimMap) {
        this.subjectMapSubjectFlowDimMap = subjectMapSubjectFlowDimMap;
    }

    public Dimension getSubjectFlowDim() {
        return subjectFlowDim;
    }

    public void setSubjectFlowDim(Dimension subjectFlowDim) {
        this.subjectFlowDim = subjectFlowDim;
    }

    public void addSubjectMapSubjectFlowDim(Long subjectMemId, Long subjectFlowMemId) {
        // putIfAbsent keeps the first mapping: adding (1, 10) and then (1, 20) leaves 1 mapped to
        // 10.
        subjectMapSubjectFlowDimMap.putIfAbsent(subjectMemId, subjectFlowMemId);
    }

    public AnalysisReportType getAnalysisReportType() {
        return analysisReportType;
    }

    public void setAnalysisReportType(AnalysisReportType analysisReportType) {
        this.analysisReportType = analysisReportType;
    }

    /**
     * Derived from the report period type rather than stored: true when the period type has a
     * detail period type.
     */
    public boolean isContainDetailReportType() {
        return Objects.nonNull(getReportPeriodType().getDetailPeriodType());
    }

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public boolean isNeedSum() {
        return needSum;
    }


    public boolean isNotNeedSum() {
        return !needSum;
    }

    public void setNeedSum(boolean needSum) {
        this.needSum = needSum;
    }

    /**
     * Returns this so that calls can be chained; the list accepts duplicates.
     */
    public AnalysisReport addSumDimensionId(Long dimensionId) {
        this.sumDimensionIds.add(dimensionId);
        return this;
    }

    /**
     * True only when needSum is false and EmptyUtil.isNoEmpty accepts sumDimensionIds, which is
     * the same case in which needIgnore keeps the listed page dimensions.
     */
    public boolean needClean() {
        return isNotNeedSum() && EmptyUtil.isNoEmpty(sumDimensionIds);
    }

    public List<Long> getSumDimensionIds() {
        return sumDimensionIds;
    }

    public void setSumDimensionIds(List<Long> sumDimensionIds) {
        this.sumDimensionIds = sumDimensionIds;
    }

    /**
     * Builds at most once: later calls return the cached tree even if a different system is
     * passed, and data added to the report afterwards is not mounted here.
     */
    @Override
    public DimensionIndexTree getIndexTree(FundPlanSystem system) {
        if (indexTree != null) {
            return indexTree;
        }

        IndexTreeGenerateStrategy strategy = IndexTreeGenerateStrategyFactory.getAnalysisReportDataStrategy(this, system);
        DimensionIndexTreeGenerator generator = new DimensionIndexTreeGenerator(strategy);
        indexTree = generator.build();

        // Rows marked as auxiliary info are left off the tree.
        List<ReportData> mountReportDataList = getReportDataList().stream()
                .filter(o -> !o.isAuxiliaryInfo())
                .collect(Collectors.toList());
        mountReportData(mountReportDataList);
        return indexTree;
    }

    @Override
    public void mountReportData(List<ReportData> mountReportDataList) {
        // Template page dimension ids; needIgnore uses them to decide which dimensions stay out of
        // the path.
        Set<Long> pageDimIds = template.getPageDimList().stream().map(TemplateDim::getDimensionId).collect(Collectors.toSet());
        for (ReportData reportData : mountReportDataList) {
            List<TemplateDim> dimList = reportData.getDimList();
            DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();

            // 构建一份包含在这棵树中的路径
            List<Object> dataDimValList = reportData.getDimValList();

            // dimList and dimValList are read at the same index, so value i must belong to
            // dimension i.
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                // Detail dimensions never enter the lookup path.
                if (templateDim.getDimType().isDetailDim()) {
                    continue;
                }

                // 跳过需要忽略的页面维度
                if (needIgnore(templateDim, pageDimIds)) {
                    continue;
                }
                dimensionInfoBean.addDimensionInfo(templateDim.getDimensionId(), dataDimValList.get(i));
            }
            // If the lookup throws, the error is logged and only that data item is skipped. When
            // find returns null, the item stays unmounted and nothing is logged.
            try {
                TreeNode node = indexTree.find(dimensionInfoBean);
                if (Objects.nonNull(node)) {
                    node.addData(reportData);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Only page dimensions can be ignored. Example: page dimensions {A, B} with sumDimensionIds
     * [B]. With needSum false, A is ignored and B is kept; with needSum true, both are ignored. A
     * non-page dimension C is never ignored.
     */
    private boolean needIgnore(TemplateDim templateDim, Set<Long> pageDimIds) {
        boolean check = pageDimIds.contains(templateDim.getDimensionId()) ;
        if (!check) {
            return false;
        }
        // 不汇总且该页面维度在汇总维度中时，不忽略
        if (isNotNeedSum() && sumDimensionIds.contains(templateDim.getDimensionId())) {
            logger.debug("维度：{}是页面维，但需要汇总，此时不忽略此页面维度", templateDim.getDimensionName());
            return false;
        }
        logger.debug("忽略页面维度：{}", templateDim.getDimensionName());
        return true;
    }

    @Override
    public List<TreeNode> getTreeNodeList(List<ReportData> reportDataList) {
        // Checks with FpmAssertUtil.isNotNull that the tree exists. Each data item becomes a
        // DimensionInfoBean under the same ignore rule used for mounting. distinct drops beans
        // that are equal by their equals, so one node can stand for many items. Exceptions from
        // find are not caught here.
        FpmAssertUtil.isNotNull(indexTree,"indexTree is not initialized");
        Set<Long> pageDimIds = template.getPageDimList().stream().map(TemplateDim::getDimensionId).collect(Collectors.toSet());
        return reportDataList.stream()
                .map(rd -> DimensionInfoHelper.getDimensionInfoBean(rd, template, td -> needIgnore(td, pageDimIds)))
                .distinct()
                .map(indexTree::find)
                .collect(Collectors.toList());
    }

    public Long getStatisticsDim() {
        return statisticsDim;
    }

    public void setStatisticsDim(Long statisticsDim) {
        this.statisticsDim = statisticsDim;
    }

}
