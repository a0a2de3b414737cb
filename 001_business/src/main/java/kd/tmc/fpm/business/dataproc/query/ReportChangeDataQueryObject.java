/*
 * Carries the list of report data ids whose change data a report change query looks up.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.util.List;

public class ReportChangeDataQueryObject implements Serializable {

    private List<Long> reportDataIdList;

    public List<Long> getReportDataIdList() {
        return reportDataIdList;
    }

    public void setReportDataIdList(List<Long> reportDataIdList) {
        this.reportDataIdList = reportDataIdList;
    }
}
