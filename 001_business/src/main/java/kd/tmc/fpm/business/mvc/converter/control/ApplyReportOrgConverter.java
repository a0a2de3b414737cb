/*
 * Builds an ApplyReportOrg from one row using only the row's entry_reportorg reference. That
 * reference supplies the primary key, name and number.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.control.ApplyReportOrg;

public class ApplyReportOrgConverter implements Converter<ApplyReportOrg> {
    @Override
    public ApplyReportOrg convert(DynamicObject dynamicObject) {
        ApplyReportOrg applyReportOrg = new ApplyReportOrg();
        DynamicObject reportOrg = dynamicObject.getDynamicObject("entry_reportorg");
        // The row must reference a report org, or reportOrg is null and this line throws. The cast
        // requires a Long key.
        applyReportOrg.setReportOrgId((Long) reportOrg.getPkValue());
        applyReportOrg.setReportOrgName(reportOrg.getString("name"));
        applyReportOrg.setReportOrgNumber(reportOrg.getString("number"));
        return applyReportOrg;
    }
}
