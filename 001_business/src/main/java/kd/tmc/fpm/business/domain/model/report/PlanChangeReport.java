/*
 * Wraps one report's data for plan change work and serves it as a ReportDataSource. It keeps the
 * report id, period, template, period type and data rows, plus a map from each row's id to its
 * position in the row list. A dimension index tree is built lazily from the template and the
 * system, and each non-auxiliary row is mounted on the node that matches its dimension members, so
 * lookups need not scan the list. The tree is transient, so it is rebuilt on first use after
 * deserialization or after clearIndexTree. For detail templates,
 * calNewDataStartRowIfDetailTemplate works out the sheet row where new data begins.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.DimensionIndexTreeGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategy;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategyFactory;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections.CollectionUtils;

public class PlanChangeReport implements ReportDataSource, Serializable {

    private Long reportId;
    /**
     * 报表期间id
     */
    private Long reportPeriodId;
    /**
     * 报表数据
     */
    protected List<ReportData> reportDataList;
    /**
     * 报表模板
     */
    protected ReportTemplate template;
    /**
     * 期间类型
     */
    protected ReportPeriodType reportPeriodType;

    /**
     * The Report constructor does not fill this list; it must be set separately. Both
     * period-member getters return this same list.
     */
    private List<PeriodMember> periodMemberList;

    private BillStatus recordBillStatus;

    /**
     * key: reportData的id
     * value: 该数据在reportDataList中的索引
     */
    private Map<Long, Integer> reportIndexMap;

    /**
     * 遍历报表时为加快速度而创建的维度索引树，Transient
     */
    private transient DimensionIndexTree indexTree;

    /**
     * 明细模板中新增数据的起始行
     */
    private int newDataStartRow;

    public PlanChangeReport() {
        this.reportDataList = new ArrayList<>(16);
    }

    /**
     * Takes the report's id, template and period type, and uses the id of its first period member
     * as reportPeriodId, so the report needs at least one period member. The report's data list is
     * reused, not copied, and each row id is mapped to its index. If two rows share an id, the
     * later index wins.
     */
    public PlanChangeReport(Report report) {
        this.reportId = report.getId();
        this.template = report.getTemplate();
        this.reportPeriodType = report.getReportPeriodType();
        this.reportPeriodId = report.getPeriodMemberList().get(0).getId();
        List<ReportData> reportDataList = report.getReportDataList();
        this.reportIndexMap = new HashMap<>(reportDataList.size());
        if (CollectionUtils.isNotEmpty(reportDataList)) {
            this.reportDataList = reportDataList;
            for (int i = 0; i < reportDataList.size(); i++) {
                ReportData reportData = reportDataList.get(i);
                reportIndexMap.put(reportData.getId(), i);
            }
        }
        // When the source list is empty, the block above never assigns reportDataList, so this
        // gives the report an empty list instead.
        if (Objects.isNull(this.reportDataList))
            this.reportDataList = new ArrayList<>(16);
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    @Override
    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    @Override
    public ReportTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ReportTemplate template) {
        this.template = template;
    }

    @Override
    public ReportPeriodType getReportPeriodType() {
        return reportPeriodType;
    }

    public void setReportPeriodType(ReportPeriodType reportPeriodType) {
        this.reportPeriodType = reportPeriodType;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    /**
     * Filled only by the Report constructor. After the no-argument constructor it stays null, and
     * setReportDataList does not update it.
     */
    public Map<Long, Integer> getReportIndexMap() {
        return reportIndexMap;
    }

    @Override
    public List<PeriodMember> getPeriodMemberList() {
        return periodMemberList;
    }


    @Override
    public List<PeriodMember> getCurrentAllPeriodMembers() {
        return periodMemberList;
    }

    public void setPeriodMemberList(List<PeriodMember> periodMemberList) {
        this.periodMemberList = periodMemberList;
    }

    public BillStatus getRecordBillStatus() {
        return recordBillStatus;
    }

    public void setRecordBillStatus(BillStatus recordBillStatus) {
        this.recordBillStatus = recordBillStatus;
    }

    public int getNewDataStartRow() {
        return newDataStartRow;
    }

    public void setNewDataStartRow(int newDataStartRow) {
        this.newDataStartRow = newDataStartRow;
    }

    /**
     * Builds the tree once and caches it. Later calls return the cached tree whatever system is
     * passed, until clearIndexTree resets it.
     */
    @Override
    public DimensionIndexTree getIndexTree(FundPlanSystem system) {
        if (indexTree == null) {
            IndexTreeGenerateStrategy strategy = IndexTreeGenerateStrategyFactory.createReportDataStrategy(this, system);
            DimensionIndexTreeGenerator generator = new DimensionIndexTreeGenerator(strategy);
            indexTree = generator.build();
            //添加数据索引
            List<ReportData> mountReportDataList = getReportDataList().stream()
                    .filter(o -> !o.isAuxiliaryInfo()).collect(Collectors.toList());
            // Auxiliary rows were filtered out above. Each remaining row is located by its
            // non-detail dimensions only.
            for (ReportData reportData : mountReportDataList) {
                List<Long> dimIdList = new ArrayList<>(reportData.getDimList().size());
                List<Object> dimMemIdList = new ArrayList<>(reportData.getDimList().size());
                List<Object> prepareDatas = reportData.getDimValList();
                // Collects dimension ids and member values in pairs, skipping DETAILDIM columns.
                // For example, dims [period, org, detail] with values [p1, o1, d1] give ids
                // [period, org] and members [p1, o1].
                for (int inx = 0; inx < reportData.getDimList().size(); inx++) {
                    TemplateDim templateDim = reportData.getDimList().get(inx);
                    if (templateDim.getDimType() != DimensionType.DETAILDIM) {
                        dimIdList.add(templateDim.getDimensionId());
                        dimMemIdList.add(prepareDatas.get(inx));
                    }
                }
                DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
                dimensionInfoBean.setDimensionIdList(dimIdList);
                dimensionInfoBean.setMemberIdList(dimMemIdList);
                TreeNode node = indexTree.find(dimensionInfoBean);
                // A row whose member combination has no node in the tree is not mounted, so it
                // cannot be reached through the tree.
                if (Objects.nonNull(node)) {
                    node.addData(reportData);
                }
            }
        }
        return indexTree;
    }

    /**
     * Drops the cached tree so the next getIndexTree call rebuilds it. The cached tree does not
     * follow later changes to reportDataList.
     */
    public void clearIndexTree() {
        this.indexTree = null;
    }

    /**
     * Does nothing unless the template is a DETAIL template. It starts from the template's data
     * start row (which depends on whether the period type has a detail period type) plus the total
     * row count plus one. It then moves below every non-auxiliary source row whose period member
     * is in currReportPeriodSet.
     */
    public void calNewDataStartRowIfDetailTemplate(List<ReportData> sourceReportDataList, Set<Long> currReportPeriodSet) {
        if (this.template.getTemplateType() != TemplateType.DETAIL) {
            return;
        }
        boolean hasDetailPeriod = this.reportPeriodType.getDetailPeriodType() != null;
        int dataStartRow = this.template.getDataStartRow(hasDetailPeriod) + template.getTotalRow() + 1;
        if (CollectionUtils.isEmpty(sourceReportDataList)) {
            this.newDataStartRow = dataStartRow;
            return;
        }
        int periodDimIdx = -1;
        for (ReportData reportData : sourceReportDataList) {
            if (reportData.isAuxiliaryInfo()) {
                continue;
            }
            // The period column index is found once, from the first non-auxiliary row, and reused
            // for all later rows, so the rows are expected to share one dimension layout.
            if (periodDimIdx < 0) {
                List<TemplateDim> dimList = reportData.getDimList();
                periodDimIdx = IntStream.range(0, dimList.size())
                        .filter(i -> dimList.get(i).getDimType() == DimensionType.PERIOD)
                        .findAny().orElse(-1);
            }
            Long periodMemberId = (Long) reportData.getDimValList().get(periodDimIdx);
            if (!currReportPeriodSet.contains(periodMemberId)) {
                continue;
            }
            // Places new data two rows past the lowest matching row. For example, with a base of 7
            // and matching rows 7 and 9, the start becomes max(7, 9) = 9, then max(9, 11) = 11.
            // Rows of other periods do not move it.
            dataStartRow = Math.max(dataStartRow, reportData.getRow() + 2);
        }
        this.newDataStartRow = dataStartRow;
    }
}
