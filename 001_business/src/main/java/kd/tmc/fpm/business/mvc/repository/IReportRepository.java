/*
 * Declares persistence for reports. It covers loading full or partial reports by ID, ID set or
 * query DTO; saving and updating them; moving a report through submit, unsubmit, audit and
 * unaudit; walking parent and sub reports; and handling auxiliary data. Several loaders take a
 * Consumer that fills in a ReportQDTO or ReportNeedPropDTO, so callers set only the conditions or
 * properties they need.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.ReportUniqueCondition;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportUpdateDTO;

/**
 * @Description: 报表仓储接口
 */
public interface IReportRepository {

    /**
     * Returns a Boolean per ReportUniqueCondition key. The key type's equals and hashCode decide
     * which conditions count as the same.
     */
    Map<ReportUniqueCondition, Boolean> loadReportGenInfo(List<ReportUniqueCondition> reportUniqueConditionList);

    ReportPrepare loadReportPrepare(Long reportPrepareId);

    Report loadReport(long reportId);

    Report loadReportWithAllDimension(long reportId);

    List<Report> loadReportWithAllDimension(Set<Long> reportIds);

    List<Report> loadReport(Set<Long> reportIds);

    Map<Long, String> loadReportNumber(Set<Long> reportIds);

    /**
     * Partial load in which the DTO names the properties to fetch. The next two overloads build
     * that DTO through a Consumer instead of taking it ready-made.
     */
    List<Report> loadSimpleReport(Set<Long> reportIds, ReportNeedPropDTO reportNeedPropDTO);

    List<Report> loadSimpleReport(Set<Long> reportIds, Consumer<ReportNeedPropDTO> queryPropConsumer);

    List<Report> loadSimpleReport(ReportQDTO reportQDTO, Consumer<ReportNeedPropDTO> queryPropConsumer);

    Report saveReport(Report report);
    /**
     * Deprecated. The one-argument saveReport is the non-deprecated form, and updateReport and
     * saveReportWithoutData follow the same pairing.
     */
    @Deprecated
    Report saveReport(Report report, boolean isChange);

    void updateReport(List<? extends Report> reportList);
    @Deprecated
    void updateReport(List<? extends Report> reportList, boolean isChange);

    /**
     * Saves a platform DynamicObject directly rather than a domain Report.
     */
    void save(DynamicObject dataEntity);

    /**
     * The status transitions take a primitive long report ID, so passing a null Long fails on
     * unboxing with a NullPointerException.
     */
    void submit(long reportId);

    void audit(long reportId);

    void unAudit(long reportId);

    void unSubmit(long reportId);

    List<Long> saveReportWithoutData(List<Report> list);
    @Deprecated
    List<Long> saveReportWithoutData(List<Report> list, boolean isChange);

    /**
     * Finds a parent report by bill, org and period IDs. queryParentReportId returns only the
     * parent ID for a given report ID.
     */
    Report queryParentReport(Long billId, Long orgId, Long periodId);

    Long queryParentReportId(Long reportId);

    List<Report> querySubReport(Long billId);

    List<Long> querySubReportId(Long billId);

    /**
     * Batch overload that takes a list of report IDs, whereas the single form above takes a bill
     * ID.
     */
    List<Long> querySubReportId(List<Long> reportIds);

    void updateBaseInfo(List<ReportUpdateDTO> list);

    List<Report> loadReport(ReportQDTO reportQDTO);

    /**
     * 查询对应条件的的报表
     */
    List<Report> loadReport(Long templateId, Long systemId, Consumer<ReportQDTO> qdtoSetter);

    /**
     * Returns one report for a template, system, org and period combination. The Consumer overload
     * above returns a list and lets the caller add conditions.
     */
    Report loadReport(Long templateId, Long systemId, Long orgId, Long periodId);

    void saveAuxDataList(Report report);

    void deleteAuxDataList(Report report);

    void saveAuxiliaryReportDataList(List<ReportData> auxiliaryReportDataList);

    Map<Long, Set<Long>> getExistsReportId(Consumer<ReportQDTO> queryConsumer);

    // 根据 sourceId 查询 ReportData
    Map<Long, List<Long>> getSourceId2ReportDataIdMap(Long sourceId, Collection<Long> reportIds);
}
