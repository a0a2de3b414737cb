/*
 * Carries the inputs one data-summary pass needs, mostly copied from a ReportDataSumModel. The
 * copying constructor, also reached through getInstance, takes the target report, status, metric
 * types, index tree, dimension scope, summary members, system and amount unit. It derives reportId
 * from the target report. orgDataList and dimensionType are left for setters.
 */
package kd.tmc.fpm.business.service.sumreport.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 数据汇总处理Model
 */
public class ReportDataSumHandlerModel implements Serializable {

    private DimensionIndexTree indexTree;
    private FundPlanSystem system;
    private List<Long> sumDimMemberList;
    private List<DimensionInfo> indexTreeDimScope;
    private List<ReportData> orgDataList;
    private DimensionType dimensionType;
    private Long reportId;
    private Report targetReport;
    private SunReportSumStatus sumStatus;
    private List<TemplateMetricType> typeList;
    private AmountUnit amountUnit;

    /**
     * Leaves every field null; callers fill it through the setters.
     */
    public ReportDataSumHandlerModel() {

    }

    /**
     * Copies references rather than contents, so the lists are shared with sumModel and changes
     * made through either object show in both. The sum type and waitMergeReport are not carried
     * over.
     */
    public ReportDataSumHandlerModel(ReportDataSumModel sumModel) {
        this.targetReport = sumModel.getTargetReport();
        this.sumStatus = sumModel.getSumStatus();
        this.typeList = sumModel.getTypeList();
        // reportId is null when there is no target report, so no null dereference occurs. It is
        // set only here, so a later setTargetReport leaves it unchanged.
        this.reportId = Objects.nonNull(sumModel.getTargetReport()) ? sumModel.getTargetReport().getId() : null;
        this.indexTree = sumModel.getIndexTree();
        this.indexTreeDimScope = sumModel.getIndexTreeDimScope();
        this.sumDimMemberList = sumModel.getSumDimMemberList();
        this.system = sumModel.getSystem();
        this.amountUnit = sumModel.getAmountUnit();
    }

    public DimensionIndexTree getIndexTree() {
        return indexTree;
    }

    public void setIndexTree(DimensionIndexTree indexTree) {
        this.indexTree = indexTree;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public List<Long> getSumDimMemberList() {
        return sumDimMemberList;
    }

    public void setSumDimMemberList(List<Long> sumDimMemberList) {
        this.sumDimMemberList = sumDimMemberList;
    }

    public List<DimensionInfo> getIndexTreeDimScope() {
        return indexTreeDimScope;
    }

    public void setIndexTreeDimScope(List<DimensionInfo> indexTreeDimScope) {
        this.indexTreeDimScope = indexTreeDimScope;
    }

    /**
     * Null until set, since neither constructor fills it.
     */
    public List<ReportData> getOrgDataList() {
        return orgDataList;
    }

    public void setOrgDataList(List<ReportData> orgDataList) {
        this.orgDataList = orgDataList;
    }

    public DimensionType getDimensionType() {
        return dimensionType;
    }

    public void setDimensionType(DimensionType dimensionType) {
        this.dimensionType = dimensionType;
    }

    /**
     * Kept apart from targetReport and can be set independently of it.
     */
    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public SunReportSumStatus getSumStatus() {
        return sumStatus;
    }

    public void setSumStatus(SunReportSumStatus sumStatus) {
        this.sumStatus = sumStatus;
    }

    public List<TemplateMetricType> getTypeList() {
        return typeList;
    }

    public void setTypeList(List<TemplateMetricType> typeList) {
        this.typeList = typeList;
    }

    public Report getTargetReport() {
        return targetReport;
    }

    public void setTargetReport(Report targetReport) {
        this.targetReport = targetReport;
    }

    /**
     * Same as calling the copying constructor.
     */
    public static ReportDataSumHandlerModel getInstance(ReportDataSumModel sumModel) {
        return new ReportDataSumHandlerModel(sumModel);
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }
}
