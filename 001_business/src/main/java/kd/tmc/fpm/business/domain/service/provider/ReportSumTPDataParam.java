/*
 * Carries the inputs for reading report data to be summed upward: a report id, an optional parent
 * report, dimensions by id and the affected tree nodes.
 */
package kd.tmc.fpm.business.domain.service.provider;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;

public class ReportSumTPDataParam implements Serializable {
    /**
     * ReportSumToPProvider queries this report only when parentReport is null.
     */
    private Long reportId;
    /**
     * 当涉及到报表到报表时，需要传递上级报表
     */
    private Report parentReport;

    /**
     * Dimensions keyed by dimension id; ReportSumToPProvider looks up here each dimension id
     * listed by the first effect node.
     */
    private Map<Long, Dimension> dimMap;

    /**
     * Tree nodes whose dimension info decides which dimensions and member ids the query covers.
     */
    private List<TreeNode> effectDataList;

    public Report getParentReport() {
        return parentReport;
    }

    public void setParentReport(Report parentReport) {
        this.parentReport = parentReport;
    }

    public Map<Long, Dimension> getDimMap() {
        return dimMap;
    }

    public void setDimMap(Map<Long, Dimension> dimMap) {
        this.dimMap = dimMap;
    }

    public List<TreeNode> getEffectDataList() {
        return effectDataList;
    }

    public void setEffectDataList(List<TreeNode> effectDataList) {
        this.effectDataList = effectDataList;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }
}
