/*
 * Carries the inputs for turning reports into cumulative-amount plan details: the reports, a
 * detail-dimension map and two DataSets. It can be filled through the four-argument constructor,
 * through the setters, or through the nested builder from builder(), whose build() passes its
 * current fields to that constructor. Nothing in this class reads, copies or closes the data sets.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;

/**
 * 报表编制的累计额计划明细转化参数
 */
public class ReportSumPlanConvertParam {

    /**
     * 报表
     */
    private List<Report> reports;

    /**
     *   <报表模板ID，(维度ID，成员ID)>
     */
    private Map<Long, List<Dimension>> detailDimensionMap;

    /**
     * Stored and returned as given; it is null when neither the constructor nor the setter
     * supplied it.
     */
    private DataSet mainJsonDetailDataSet;

    /**
     * 额外调整数据集
     */
    private DataSet adjustAmtInfoDataSet;

    /**
     * Leaves every field null; fill it through the setters.
     */
    public ReportSumPlanConvertParam() {

    }

    public ReportSumPlanConvertParam(List<Report> reports,
                                     Map<Long, List<Dimension>> detailDimensionMap,
                                     DataSet mainJsonDetailDataSet,
                                     DataSet adjustAmtInfoDataSet) {
        this.reports = reports;
        this.detailDimensionMap = detailDimensionMap;
        this.mainJsonDetailDataSet = mainJsonDetailDataSet;
        this.adjustAmtInfoDataSet = adjustAmtInfoDataSet;
    }


    public List<Report> getReports() {
        return reports;
    }

    public void setReports(List<Report> reports) {
        this.reports = reports;
    }

    public Map<Long, List<Dimension>> getDetailDimensionMap() {
        return detailDimensionMap;
    }

    public void setDetailDimensionMap(Map<Long, List<Dimension>> detailDimensionMap) {
        this.detailDimensionMap = detailDimensionMap;
    }

    public DataSet getMainJsonDetailDataSet() {
        return mainJsonDetailDataSet;
    }

    public void setMainJsonDetailDataSet(DataSet mainJsonDetailDataSet) {
        this.mainJsonDetailDataSet = mainJsonDetailDataSet;
    }

    public DataSet getAdjustAmtInfoDataSet() {
        return adjustAmtInfoDataSet;
    }

    public void setAdjustAmtInfoDataSet(DataSet adjustAmtInfoDataSet) {
        this.adjustAmtInfoDataSet = adjustAmtInfoDataSet;
    }

    /**
     * Returns a fresh builder on each call, so builders are never shared between callers.
     */
    public static ReportSumQueryParamBuilder builder() {
        return new ReportSumQueryParamBuilder();
    }

    public static class ReportSumQueryParamBuilder {
        private List<Report> reports;

        private Map<Long, List<Dimension>> detailDimensionMap;

        private DataSet mainJsonDetailDataSet;

        private DataSet adjustAmtInfoDataSet;

        public ReportSumQueryParamBuilder() {

        }

        /**
         * Wraps the report in Collections.singletonList, an immutable one-element list, so later
         * add or remove calls on getReports() throw UnsupportedOperationException. report and
         * reports write the same field, so the last call wins.
         */
        public ReportSumQueryParamBuilder report(Report report) {
            this.reports = Collections.singletonList(report);
            return this;
        }

        public ReportSumQueryParamBuilder reports(List<Report> reports) {
            this.reports = reports;
            return this;
        }

        public ReportSumQueryParamBuilder detailDimensionMap(Map<Long, List<Dimension>> detailDimensionMap) {
            this.detailDimensionMap = detailDimensionMap;
            return this;
        }

        public ReportSumQueryParamBuilder mainJsonDetailDataSet(DataSet mainJsonDetailDataSet) {
            this.mainJsonDetailDataSet = mainJsonDetailDataSet;
            return this;
        }

        public ReportSumQueryParamBuilder adjustAmtInfoDataSet(DataSet adjustAmtInfoDataSet) {
            this.adjustAmtInfoDataSet = adjustAmtInfoDataSet;
            return this;
        }

        /**
         * Unset builder fields pass through as null. The builder keeps its state, so calling
         * build() again yields another object holding the same references.
         */
        public ReportSumPlanConvertParam build() {
            return new ReportSumPlanConvertParam(
                    this.reports,
                    this.detailDimensionMap,
                    this.mainJsonDetailDataSet,
                    this.adjustAmtInfoDataSet);

        }
    }
}
