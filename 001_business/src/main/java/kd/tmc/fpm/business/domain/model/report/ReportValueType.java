/*
 * Pairs a report cell type with an untyped value; because value is an Object, serializing this
 * class succeeds only if the value held at that time is itself serializable.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.ReportCellType;

public class ReportValueType implements Serializable {

    private ReportCellType reportCellType;
    private Object value;

    public ReportCellType getReportCellType() {
        return reportCellType;
    }

    public void setReportCellType(ReportCellType reportCellType) {
        this.reportCellType = reportCellType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
