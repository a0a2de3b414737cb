/*
 * Builds one summary-status row for a sub-report. A fresh fpm_report entity is created, a new row
 * is added to its sumentry collection, and that row gets a new global id, the sub-report id and
 * the status number.
 */
package kd.tmc.fpm.business.mvc.converter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

public class SunReportSumRecordDynamicConverter implements IConverter<DynamicObject, SumPlanReport.SunReportSumRecord> {
	@Override
	public DynamicObject convert(SumPlanReport.SunReportSumRecord sunReportSumRecord) {
		DynamicObject dynamicObject = getDynamicObject();
		// A new id is generated on every call, so converting the same record twice yields two
		// distinct rows.
		dynamicObject.set("id", DB.genGlobalLongId());
		dynamicObject.set("sumorgreportid", sunReportSumRecord.getSunReportId());
		dynamicObject.set("sumstatus", sunReportSumRecord.getSumStatus().getNumber());
		return dynamicObject;
	}

	/**
	 * Returns the entry row, not the parent bill.
	 */
	private DynamicObject getDynamicObject() {
		DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_report");
		DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sumentry");
		return dynamicObjectCollection.addNew();
	}
}
