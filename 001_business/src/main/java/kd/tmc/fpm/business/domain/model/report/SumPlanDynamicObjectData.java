/*
 * Wraps a platform DynamicObject together with an optional ReportSumPlanConvertParam and a flag
 * saying whether entries need converting. The one- and two-argument constructors chain into the
 * three-argument one.
 */
package kd.tmc.fpm.business.domain.model.report;

import kd.bos.dataentity.entity.DynamicObject;

public class SumPlanDynamicObjectData {

	private DynamicObject dynamicObject;
	private ReportSumPlanConvertParam reportSumPlanConvertParam;
	private boolean needConvertEntry;
	
	
	/**
	 * The no-arg form leaves needConvertEntry at Java's default of false, unlike the one- and
	 * two-argument forms, which set it to true.
	 */
	public SumPlanDynamicObjectData() {
	  }
	/**
	 * Chains with a null convert param, which then goes on to the three-argument form with true.
	 * So new SumPlanDynamicObjectData(obj) gives param null and needConvertEntry true.
	 */
	public SumPlanDynamicObjectData(DynamicObject dynamicObject) {
		this(dynamicObject,null);
	}
	
	public SumPlanDynamicObjectData(DynamicObject dynamicObject , ReportSumPlanConvertParam reportSumPlanConvertParam) {
		this(dynamicObject,reportSumPlanConvertParam, true); 
	}
	
	public SumPlanDynamicObjectData(DynamicObject dynamicObject , ReportSumPlanConvertParam reportSumPlanConvertParam,boolean needConvertEntry) {
		this.dynamicObject=dynamicObject;
		this.reportSumPlanConvertParam =reportSumPlanConvertParam;
		this.needConvertEntry=needConvertEntry; 
	}
	  
	public ReportSumPlanConvertParam getReportSumPlanConvertParam() {
		return reportSumPlanConvertParam;
	}

	public void setReportSumPlanConvertParam(ReportSumPlanConvertParam reportSumPlanConvertParam) {
		this.reportSumPlanConvertParam = reportSumPlanConvertParam;
	}

	/**
	 * Writes the same field as setReportSumPlanConvertParam, so the two setters are
	 * interchangeable despite their different names.
	 */
	public void setReportSumPlanQueryParam(ReportSumPlanConvertParam reportSumPlanConvertParam) {
		this.reportSumPlanConvertParam = reportSumPlanConvertParam;
	}

	public DynamicObject getDynamicObject() {
		return dynamicObject;
	}
	public void setDynamicObject(DynamicObject dynamicObject) {
		this.dynamicObject = dynamicObject;
	}
	/**
	 * 是否需要转换明细
	 */
	public boolean isNeedConvertEntry() {
		return needConvertEntry;
	}
	public void setNeedConvertEntry(boolean needConvertEntry) {
		this.needConvertEntry = needConvertEntry;
	}
}
