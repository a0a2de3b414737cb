/*
 * Holds the outcome of a list-view plan change: the change data of each report, the adjustment
 * amount for each list column, and the id of the adjustment record's main entry. An instance can
 * be made in three ways: the no-argument constructor plus setters, the all-fields constructor, or
 * the nested builder, whose build() passes its three collected values to that constructor. The
 * lists are stored as given.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.List;

public class ListPlanChangeReport {
    /**
     * 报表数据
     */
    private List<PlanChangeReport> reportList;

    /**
     * 序时簿每一列的调整金额
     */
    private List<AdjustAmtInfo> adjustAmtInfoList;

    /**
     * 调整记录主表id
     */
    private Long recordId;


    public ListPlanChangeReport() {
    }

    /**
     * Stores the three arguments unchanged. Any of them may be null, and the matching getter then
     * returns null.
     */
    public ListPlanChangeReport(List<PlanChangeReport> reportList,
                                List<AdjustAmtInfo> adjustAmtInfoList, Long recordId) {
        this.reportList = reportList;
        this.adjustAmtInfoList = adjustAmtInfoList;
        this.recordId = recordId;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public List<PlanChangeReport> getReportList() {
        return reportList;
    }

    public void setReportList(List<PlanChangeReport> reportList) {
        this.reportList = reportList;
    }

    public List<AdjustAmtInfo> getAdjustAmtInfoList() {
        return adjustAmtInfoList;
    }

    public void setAdjustAmtInfoList(List<AdjustAmtInfo> adjustAmtInfoList) {
        this.adjustAmtInfoList = adjustAmtInfoList;
    }

    public static ListPlanChangeReportBuilder builder() {
        return new ListPlanChangeReportBuilder();
    }

    /**
     * Fluent builder: each setter stores its value and returns the same builder, so calls chain in
     * any order. Values that are never set reach the constructor as null.
     */
    public static class ListPlanChangeReportBuilder {
        private List<PlanChangeReport> reportList;

        /**
         * 序时簿每一列的调整金额
         */
        private List<AdjustAmtInfo> adjustAmtInfoList;

        /**
         * 调整记录主表id
         */
        private Long recordId;

        public ListPlanChangeReportBuilder reportList(List<PlanChangeReport> reportList) {
            this.reportList = reportList;
            return this;
        }

        public ListPlanChangeReportBuilder adjustAmtInfoList(List<AdjustAmtInfo> adjustAmtInfoList) {
            this.adjustAmtInfoList = adjustAmtInfoList;
            return this;
        }

        public ListPlanChangeReportBuilder recordId(Long recordId) {
            this.recordId = recordId;
            return this;
        }

        /**
         * Each call builds a new report from the values held at that moment, so one builder can
         * produce several reports.
         */
        public ListPlanChangeReport build() {
            return new ListPlanChangeReport(this.reportList, this.adjustAmtInfoList, this.recordId);
        }
    }
}
