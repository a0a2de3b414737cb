/*
 * Maps one report dataset row to SimpleReportData. The row's id column becomes the report id,
 * while maindimentry.id becomes the data id, together with the actual and locked amounts from the
 * same entry.
 */
package kd.tmc.fpm.business.mvc.converter.inspection;

import kd.bos.algo.Row;
import kd.tmc.fpm.business.domain.model.inspection.SimpleReportData;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * description: 将报表数据行转换为简单报表数据
 *
 */
public class SimpleReportDataConverter implements IConverter<SimpleReportData, Row> {

    @Override
    public SimpleReportData convert(Row row) {
        SimpleReportData simpleReportData = new SimpleReportData();
        simpleReportData.setReportId(row.getLong("id"));
        simpleReportData.setId(row.getLong("maindimentry.id"));
        simpleReportData.setActAmt(row.getBigDecimal("maindimentry.realamt"));
        simpleReportData.setLockAmt(row.getBigDecimal("maindimentry.lockamt"));
        return simpleReportData;
    }
}
