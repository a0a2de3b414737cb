/*
 * Collects, for one sum plan update run, the report data and sum records to insert or to update,
 * plus source-id entries to save. addSaveReportData and addUpdateReportData share one id set, so
 * through these methods a report data id is queued at most once across both lists. A row queued
 * for saving is also appended to the current report's own data list. The end flag records whether
 * the run has produced all its data.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;

public class SumPlanUpdateInfo {

    private SumPlanRecord sumPlanRecord;

    private SumPlanReport sumPlanReport;

    /**
     * Initial capacities only size the collections; they grow past 128, 8 or 256 entries as
     * needed.
     */
    private List<ReportData> saveReportDataList = new ArrayList<>(128);

    private List<ReportData> updateReportDataList = new ArrayList<>(128);

    private List<SumPlanReport.SunReportSumRecord> saveReportSumRecordList = new ArrayList<>(8);

    private List<SumPlanReport.SunReportSumRecord> updateReportSumRecordList = new ArrayList<>(8);

    private Set<SourceIdEntryData> saveSourceIdEntryDataSet;

    /**
     * Ids of every report data passed to either add method. It is a HashSet, so one null id is
     * stored like any other and blocks later null ids.
     */
    private Set<Long> updatedReportDataIds = new HashSet<>(256);

    // 当前更新计划是否已生成所有数据
    private boolean end;

    /**
     * Leaves sumPlanReport null, so addSaveReportData throws NullPointerException until
     * setSumPlanReport is called.
     */
    public SumPlanUpdateInfo() {
        this.saveSourceIdEntryDataSet = new HashSet<>(256);
    }

    public SumPlanUpdateInfo(SumPlanReport sumPlanReport) {
        this();
        this.sumPlanReport = sumPlanReport;
    }

    /**
     * Uses only the first report in the record's report list, so that list must hold at least one
     * entry.
     */
    public SumPlanUpdateInfo(SumPlanRecord sumPlanRecord) {
        this(sumPlanRecord.getSumPlanReportList().get(0));
        this.sumPlanRecord = sumPlanRecord;
    }

    public SumPlanRecord getSumPlanRecord() {
        return sumPlanRecord;
    }

    public void setSumPlanRecord(SumPlanRecord sumPlanRecord) {
        this.sumPlanRecord = sumPlanRecord;
    }

    public SumPlanReport getSumPlanReport() {
        return sumPlanReport;
    }

    public void setSumPlanReport(SumPlanReport sumPlanReport) {
        this.sumPlanReport = sumPlanReport;
    }

    public List<ReportData> getSaveReportDataList() {
        return saveReportDataList;
    }

    /**
     * Replacing a list does not clear updatedReportDataIds, so ids queued earlier still block
     * adding them again.
     */
    public void setSaveReportDataList(List<ReportData> saveReportDataList) {
        this.saveReportDataList = saveReportDataList;
    }

    /**
     * The id is checked before either list is touched, so a duplicate is dropped from both. The
     * report's data list must accept additions.
     */
    public void addSaveReportData(ReportData saveReportData) {
        if (!updatedReportDataIds.add(saveReportData.getId())) {
            return;
        }
        sumPlanReport.getReportDataList().add(saveReportData);
        saveReportDataList.add(saveReportData);
    }

    public List<ReportData> getUpdateReportDataList() {
        return updateReportDataList;
    }

    public void setUpdateReportDataList(List<ReportData> updateReportDataList) {
        this.updateReportDataList = updateReportDataList;
    }

    public void addUpdateReportData(ReportData updateReportData) {
        if (!updatedReportDataIds.add(updateReportData.getId())) {
            return;
        }
        updateReportDataList.add(updateReportData);
    }

    public List<SumPlanReport.SunReportSumRecord> getSaveReportSumRecordList() {
        return saveReportSumRecordList;
    }

    public void setSaveReportSumRecordList(List<SumPlanReport.SunReportSumRecord> saveReportSumRecordList) {
        this.saveReportSumRecordList = saveReportSumRecordList;
    }

    /**
     * Sum records are not deduplicated; adding the same record twice queues it twice.
     */
    public void addSaveReportSumRecord(SumPlanReport.SunReportSumRecord saveReportSumRecord) {
        saveReportSumRecordList.add(saveReportSumRecord);
    }

    public List<SumPlanReport.SunReportSumRecord> getUpdateReportSumRecordList() {
        return updateReportSumRecordList;
    }

    public void setUpdateReportSumRecordList(List<SumPlanReport.SunReportSumRecord> updateReportSumRecordList) {
        this.updateReportSumRecordList = updateReportSumRecordList;
    }

    public void addUpdateReportSumRecord(SumPlanReport.SunReportSumRecord updateReportSumRecord) {
        updateReportSumRecordList.add(updateReportSumRecord);
    }

    /**
     * Returns the live set, so ids a caller adds here also make the add methods and isExists skip
     * them.
     */
    public Set<Long> getUpdatedReportDataIds() {
        return updatedReportDataIds;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    public boolean isExists(Long reportDataId) {
        return updatedReportDataIds.contains(reportDataId);
    }

    /**
     * Whether an entry is a duplicate depends on SourceIdEntryData's equals and hashCode.
     */
    public void addSaveSourceIdEntryData(SourceIdEntryData sourceIdEntryData) {
        saveSourceIdEntryDataSet.add(sourceIdEntryData);
    }

    public Set<SourceIdEntryData> getSaveSourceIdEntryDataSet() {
        return saveSourceIdEntryDataSet;
    }

}
