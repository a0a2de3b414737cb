/*
 * Maps a report-type DynamicObject onto a ReportType, returning null for null input; the primary
 * key is cast to Long, so it must hold a Long.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.control.ReportType;

public class ReportTypeConverter implements Converter<ReportType> {

    @Override
    public ReportType convert(DynamicObject dynamicObject) {
        if (Objects.isNull(dynamicObject)) {
            return null;
        }
        ReportType reportType = new ReportType();
        reportType.setId((Long) dynamicObject.getPkValue());
        reportType.setNumber(dynamicObject.getString("number"));
        reportType.setName(dynamicObject.getString("name"));
        // Both period types are resolved by number: orgreportcycle gives the period type and
        // orgreporttype the detail period type.
        reportType.setPeriodType(PeriodType.getByNumber(dynamicObject.getString("orgreportcycle")));
        reportType.setDetailPeriodType(PeriodType.getByNumber(dynamicObject.getString("orgreporttype")));
        return reportType;
    }
}
