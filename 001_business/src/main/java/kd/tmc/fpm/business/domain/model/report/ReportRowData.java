/*
 * Pairs one data row with a map of report templates keyed by id and a map of detail dimensions
 * keyed by id. It is filled either through the three-argument constructor or through the
 * no-argument constructor and the setters.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public class ReportRowData {
    private Row row;
    private Map<Long, ReportTemplate> reportTemplateMap;
    // 是否有明细，哪个维度
    private Map<Long, List<Dimension>> detailDimMap;

    public Row getRow() {
        return row;
    }

    public void setRow(Row row) {
        this.row = row;
    }

    public Map<Long, ReportTemplate> getReportTemplateMap() {
        return reportTemplateMap;
    }

    public void setReportTemplateMap(Map<Long, ReportTemplate> reportTemplateMap) {
        this.reportTemplateMap = reportTemplateMap;
    }

    /**
     * Never returns null: an unset map comes back as Collections.emptyMap(), which is immutable,
     * so callers must not add entries to the result.
     */
    public Map<Long, List<Dimension>> getDetailDimMap() {
        return Objects.isNull(detailDimMap) ? Collections.emptyMap() : detailDimMap;
    }

    public void setDetailDimMap(Map<Long, List<Dimension>> detailDimMap) {
        this.detailDimMap = detailDimMap;
    }

    /**
     * Stores all three arguments by reference without copying them.
     */
    public ReportRowData(Row row, Map<Long, ReportTemplate> reportTemplateMap, Map<Long, List<Dimension>> detailDimensionMap) {
        this.row = row;
        this.reportTemplateMap = reportTemplateMap;
        this.detailDimMap = detailDimensionMap;
    }

    public ReportRowData() {
    }
}
