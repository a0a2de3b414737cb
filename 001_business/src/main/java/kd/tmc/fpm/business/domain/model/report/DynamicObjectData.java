/*
 * Bundles a plan change bill's dynamic object with what is needed to convert it: the convert
 * parameter, a flag for whether its entries should be converted, and a collection of auxiliary
 * entries. All four values are fixed in the constructor and are only read through getters.
 */
package kd.tmc.fpm.business.domain.model.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 计划调整单的动态对象及其转换参数：调整单本身、调整明细的查询结果、是否转换分录、辅助字段分录
 */
public class DynamicObjectData {

	private DynamicObject dynamicObject;
	private ReportChangeConvertParam reportChangeConvertParam;
	private boolean needConvertEntry;
	private DynamicObjectCollection auxEntry;

	public DynamicObjectData(DynamicObject dynamicObject, ReportChangeConvertParam reportChangeConvertParam,
							 boolean needConvertEntry, DynamicObjectCollection auxEntry) {
		this.dynamicObject = dynamicObject;
		this.reportChangeConvertParam = reportChangeConvertParam;
		this.needConvertEntry = needConvertEntry;
		this.auxEntry = auxEntry;
	}

	public DynamicObject getDynamicObject() {
		return dynamicObject;
	}

	public ReportChangeConvertParam getReportChangeConvertParam() {
		return reportChangeConvertParam;
	}

	/**
	 * 是否需要转换明细
	 */
	public boolean isNeedConvertEntry() {
		return needConvertEntry;
	}

	public DynamicObjectCollection getAuxEntry() {
		return auxEntry;
	}
}
