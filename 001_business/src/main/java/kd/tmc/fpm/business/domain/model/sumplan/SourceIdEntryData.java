/*
 * Identifies one piece of selected report data by report id, report data id and source id.
 * Equality is defined over those three fields, so instances can serve as set members or map keys.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.util.Objects;

/**
 * @description 汇总类型为选中数据的查询条目数据
 */
public class SourceIdEntryData {

    private Long reportId;
    private Long reportDataId;
    private Long sourceId;

    public SourceIdEntryData() {
    }

    public SourceIdEntryData(Long reportId, Long reportDataId, Long sourceId) {
        this.reportId = reportId;
        this.reportDataId = reportDataId;
        this.sourceId = sourceId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass test means an instance of a subclass is never equal to one of this class,
        // even when all three ids match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SourceIdEntryData that = (SourceIdEntryData) o;
        return Objects.equals(reportId, that.reportId) && Objects.equals(reportDataId, that.reportDataId) && Objects.equals(sourceId, that.sourceId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares. Those fields are mutable, so changing
        // one while the instance sits in a hash set or serves as a map key makes it unfindable.
        return Objects.hash(reportId, reportDataId, sourceId);
    }
}
