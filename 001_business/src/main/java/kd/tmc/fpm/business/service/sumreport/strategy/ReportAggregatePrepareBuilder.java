/*
 * Holds the inputs for a report aggregation run: a target report given by id and/or object, the
 * reports to merge in, the plan system, a sum status and the metrics in scope. Callers fill it
 * with plain setters or through builder(), whose fluent Builder writes into one instance and
 * returns that same instance from build(). No field is checked or defaulted, so anything left
 * unset stays null.
 */
package kd.tmc.fpm.business.service.sumreport.strategy;

import com.google.common.collect.Lists;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.Report;

public class ReportAggregatePrepareBuilder{
    private Long targetReportId;
    private Report targetReport;
    /**
     * Replaced wholesale by either setMergeReport overload; nothing here appends to it.
     */
    private List<Report> waitMergeReport;
    private FundPlanSystem system;
    private SunReportSumStatus sumStatus;
    private List<MetricMember> needSumMetrics;

    public Long getTargetReportId() {
        return targetReportId;
    }

    public void setTargetReportId(Long targetReportId) {
        this.targetReportId = targetReportId;
    }

    public SunReportSumStatus getSumStatus() {
        return sumStatus;
    }

    public void setSumStatus(SunReportSumStatus sumStatus) {
        this.sumStatus = sumStatus;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public List<MetricMember> getNeedSumMetrics() {
        return needSumMetrics;
    }

    public void setNeedSumMetrics(List<MetricMember> needSumMetrics) {
        this.needSumMetrics = needSumMetrics;
    }

    public static Builder builder(){
        return new Builder();
    }

    public List<Report> getWaitMergeReport() {
        return waitMergeReport;
    }

    public void setWaitMergeReport(List<Report> waitMergeReport) {
        this.waitMergeReport = waitMergeReport;
    }

    public Report getTargetReport() {
        return targetReport;
    }

    public void setTargetReport(Report targetReport) {
        this.targetReport = targetReport;
    }

    public static class Builder {
        private ReportAggregatePrepareBuilder data;

        /**
         * Package-private, so code outside this package must start from builder().
         */
        Builder(){
            data = new ReportAggregatePrepareBuilder();
        }

        public Builder setReportId(Long targetReportId){
            this.data.setTargetReportId(targetReportId);
            return this;
        }

        public Builder setReport(Report targetReport){
            this.data.setTargetReport(targetReport);
            return this;
        }

        /**
         * Wraps the single report in a new mutable ArrayList and replaces any list set earlier;
         * calling it twice keeps only the second report.
         */
        public Builder setMergeReport(Report mergeReport){
            this.data.setWaitMergeReport(Lists.newArrayList(mergeReport));
            return this;
        }

        /**
         * Stores the caller's list reference as is, so later changes to that list are seen through
         * getWaitMergeReport.
         */
        public Builder setMergeReport(List<Report> mergeReports){
            this.data.setWaitMergeReport(mergeReports);
            return this;
        }

        public Builder setSumStatus(SunReportSumStatus sumStatus){
            this.data.setSumStatus(sumStatus);
            return this;
        }

        public Builder setSystem(FundPlanSystem system){
            this.data.setSystem(system);
            return this;
        }

        public Builder setScopeMetrics(List<MetricMember> needSumMetrics){
            this.data.setNeedSumMetrics(needSumMetrics);
            return this;
        }

        /**
         * Returns the builder's own data object, not a copy, so setter calls on this Builder after
         * build() still change the returned instance.
         */
        public ReportAggregatePrepareBuilder build(){
            return this.data;
        }
    }
}
