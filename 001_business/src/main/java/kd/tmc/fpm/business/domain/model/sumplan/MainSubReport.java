/*
 * Groups one main report with its child reports so they can be handled as a unit. Children can be
 * appended one at a time or in bulk. getReportIds collects the ids of the main report and all its
 * children into one set.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.report.Report;

/**
 * @description 主子报表
 */
public class MainSubReport implements Serializable {

    private Report mainReport;
    private List<Report> childReports;

    public MainSubReport() {
    }

    public MainSubReport(Report mainReport) {
        // Starts with an empty modifiable list, whereas the no-argument constructor leaves both
        // fields null.
        this(mainReport, new ArrayList<>(6));
    }

    public MainSubReport(Report mainReport, List<Report> childReports) {
        this.mainReport = mainReport;
        this.childReports = childReports;
    }

    public Report getMainReport() {
        return mainReport;
    }

    public void setMainReport(Report mainReport) {
        this.mainReport = mainReport;
    }

    public List<Report> getChildReports() {
        return childReports;
    }

    public void setChildReports(List<Report> childReports) {
        this.childReports = childReports;
    }

    public void addChildReport(Report childReport) {
        this.addChildReport(Collections.singletonList(childReport));
    }

    /**
     * Does nothing for an empty list, creates the child list on first use, then appends in the
     * given order. A child list supplied through the setter or constructor must accept addAll, or
     * the call throws.
     */
    public void addChildReport(List<Report> childReportList) {
        if (EmptyUtil.isEmpty(childReportList)) {
            return;
        }
        if (Objects.isNull(this.childReports)) {
            this.childReports = new ArrayList<>(8);
        }
        this.childReports.addAll(childReportList);
    }

    public Set<Long> getReportIds() {
        Set<Long> reportIds = new HashSet<>(16);
        // mainReport must be set before this call, because its id is read without a null check.
        reportIds.add(this.mainReport.getId());
        if (EmptyUtil.isEmpty(this.childReports)) {
            return reportIds;
        }
        // The result is a set, so repeated ids collapse: main id 1 with children 2 and 2 gives {1,
        // 2}.
        reportIds.addAll(this.childReports.stream().map(Report::getId).collect(Collectors.toSet()));
        return reportIds;
    }
}
