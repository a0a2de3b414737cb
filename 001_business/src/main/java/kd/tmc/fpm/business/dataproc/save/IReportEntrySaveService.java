/*
 * Declares how report data entries and their remark and source-id entries are saved, and how the
 * report header is updated from a DynamicObject. saveOrUpdateReportData returns a DataSaveResult
 * that the remark and source-id save-or-update methods take as a parameter, so for one report
 * entity it runs before them. The two SQL-based updateReportData overloads accept either a plain
 * string or a SqlInfo, plus a fill-back that turns each ReportData into the statement's parameter
 * values.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.dataproc.save.domain.DataSaveResult;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.DataParamFillBack;

public interface IReportEntrySaveService {

    /**
     * 更新头数据
     */
    void updateReportHead(Report report, DynamicObject obj);

    /**
     * 保存表格数据
     */
    void saveReportData(List<ReportData> reportDataList, Long reportId);

    /**
     * 更新表格数据
     */
    void updateReportData(List<ReportData> reportDataList, Long reportId);

    /**
     * 保存(新增或更新)填报数据
     */
    DataSaveResult saveOrUpdateReportData(List<ReportData> reportDataList, DynamicObject reportEntity);

    /**
     * 保存备注
     */
    void saveOrUpdateRemarkEntry(List<ReportData> reportDataList, DataSaveResult saveResult, DynamicObject reportEntity);

    /**
     * 保存来源ID
     */
    void saveOrUpdateSourceIdEntry(List<ReportData> reportDataList, DataSaveResult saveResult, DynamicObject reportEntity);

    /**
     * 保存来源ID(新增)
     */
    void saveSourceIdEntry(List<ReportData> reportDataList);

    /**
     * 保存报告单数据
     * @param reportId              填报报告id
     * @param sql                   参数sql
     * @return                      更新关联
     */
    UpdateResult updateReportData(List<ReportData> reportDataList, Long reportId, String sql, DataParamFillBack<ReportData, List<Object>> fillBack);

    /**
     * 保存报告单数据
     * @param reportId              填报报告id
     * @param sql                   参数sql
     * @return                      更新关联
     */
    UpdateResult updateReportData(List<ReportData> reportDataList, Long reportId, IDataSaveService.SqlInfo sql, DataParamFillBack<ReportData, List<Object>> fillBack);

}
