/*
 * Carries the inputs for converting report changes: the reports, a map from Long keys to dimension
 * lists, and two DataSet sources. They are supplied through the four-argument constructor, the
 * setters or the nested builder. The builder only collects values and passes the same references
 * to that constructor, with no checks.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;

public class ReportChangeConvertParam {

	private List<Report> reports;
	private Map<Long, List<Dimension>> detailDimensionMap;

	private DataSet mainJsonDetailDataSet;
	private DataSet adjustAmtInfoDataSet;

	/**
	 * Leaves all four fields null until the setters fill them.
	 */
	public ReportChangeConvertParam() {
	}

	public ReportChangeConvertParam(List<Report> reports, Map<Long, List<Dimension>> detailDimensionMap, DataSet mainJsonDetailDataSet, DataSet adjustAmtInfoDataSet) {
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

	public static ReportChangeQueryParamBuilder builder(){
		return new ReportChangeQueryParamBuilder();
	}

	public static class ReportChangeQueryParamBuilder {

		private List<Report> reports;
		private Map<Long, List<Dimension>> detailDimensionMap;
		private DataSet mainJsonDetailDataSet;
		private DataSet adjustAmtInfoDataSet;

		/**
		 * Wraps the report in Collections.singletonList, which is immutable, so adding to
		 * getReports() afterwards throws UnsupportedOperationException. report and reports write
		 * the same field, so the last call wins.
		 */
		public ReportChangeQueryParamBuilder report(Report report){
			this.reports = Collections.singletonList(report);
			return this;
		}

		public ReportChangeQueryParamBuilder reports(List<Report> reports){
			this.reports = reports;
			return this;
		}

		public ReportChangeQueryParamBuilder detailDimensionMap(Map<Long, List<Dimension>> detailDimensionMap){
			this.detailDimensionMap = detailDimensionMap;
			return this;
		}

		public ReportChangeQueryParamBuilder mainJsonDetailDataSet(DataSet mainJsonDetailDataSet){
			this.mainJsonDetailDataSet = mainJsonDetailDataSet;
			return this;
		}

		public ReportChangeQueryParamBuilder adjustAmtInfoDataSet(DataSet adjustAmtInfoDataSet){
			this.adjustAmtInfoDataSet = adjustAmtInfoDataSet;
			return this;
		}

		/**
		 * Fields never set on the builder stay null in the result. Each call creates a new
		 * instance that shares the builder's current references.
		 */
		public ReportChangeConvertParam build(){
			return new ReportChangeConvertParam(this.reports, this.detailDimensionMap, this.mainJsonDetailDataSet, this.adjustAmtInfoDataSet);
		}
	}
}
