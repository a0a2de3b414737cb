/*
 * Pairs a report data row with the id of the system it is written under; both values are fixed in
 * the constructor and only read afterwards.
 */
package kd.tmc.fpm.business.domain.model.report;

/**
 * 待写入报表分录的报表数据，带上所属体系（主维度分录需写入体系，自定义维度按体系的存储序号落列）
 */
public class EntryReportData {

    private ReportData reportData;

    private Long systemId;

    public EntryReportData(ReportData reportData, Long systemId) {
        this.reportData = reportData;
        this.systemId = systemId;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public Long getSystemId() {
        return systemId;
    }
}
