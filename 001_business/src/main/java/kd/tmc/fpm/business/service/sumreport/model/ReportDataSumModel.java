/*
 * Plain holder describing one summary request: the target report, a report to merge, the index
 * tree and dimension scope, the summary type, member list, status, metric types and amount unit.
 * It has no logic. Every field is null until its setter is called, and the getters return the
 * stored references. ReportDataSumHandlerModel is built from it and copies every field except
 * sumType and waitMergeReport.
 */
package kd.tmc.fpm.business.service.sumreport.model;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.service.sumreport.enums.ReportDataSumType;

/**
 * 数据汇总Model
 */
public class ReportDataSumModel implements Serializable {

    private Report targetReport;

    /**
     * Not copied into ReportDataSumHandlerModel, so any code that needs it must read this model
     * directly.
     */
    private Report waitMergeReport;

    private DimensionIndexTree indexTree;

    private FundPlanSystem system;

    private List<DimensionInfo> indexTreeDimScope;

    /**
     * Not copied into ReportDataSumHandlerModel; null until set.
     */
    private ReportDataSumType sumType;

    private List<Long> sumDimMemberList;

    private SunReportSumStatus sumStatus;

    private List<TemplateMetricType> typeList;

    private AmountUnit amountUnit;

    public ReportDataSumType getSumType() {
        return sumType;
    }

    public void setSumType(ReportDataSumType sumType) {
        this.sumType = sumType;
    }

    /**
     * Returns the same list object that was set, so mutating it changes this model's state.
     */
    public List<Long> getSumDimMemberList() {
        return sumDimMemberList;
    }

    public void setSumDimMemberList(List<Long> sumDimMemberList) {
        this.sumDimMemberList = sumDimMemberList;
    }

    public SunReportSumStatus getSumStatus() {
        return sumStatus;
    }

    public void setSumStatus(SunReportSumStatus sumStatus) {
        this.sumStatus = sumStatus;
    }

    /**
     * ReportDataSumHandlerModel takes its report id from this report when it is built.
     */
    public Report getTargetReport() {
        return targetReport;
    }

    public void setTargetReport(Report targetReport) {
        this.targetReport = targetReport;
    }


    public Report getWaitMergeReport() {
        return waitMergeReport;
    }

    public void setWaitMergeReport(Report waitMergeReport) {
        this.waitMergeReport = waitMergeReport;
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

    public List<DimensionInfo> getIndexTreeDimScope() {
        return indexTreeDimScope;
    }

    public void setIndexTreeDimScope(List<DimensionInfo> indexTreeDimScope) {
        this.indexTreeDimScope = indexTreeDimScope;
    }

    public List<TemplateMetricType> getTypeList() {
        return typeList;
    }

    public void setTypeList(List<TemplateMetricType> typeList) {
        this.typeList = typeList;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }
}
