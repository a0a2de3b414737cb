package kd.tmc.fpm.business.dataproc.save;

import java.util.List;

import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveParam;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * 填报报表Save
 */
public interface IReportDataSaveService {

    /**
     * 保存报告数据。
     */
    FpmOperateResult<Boolean> saveReportData(ReportDataSaveObject reportDataSaveObject);

    /**
     * 保存报告及报告中的指标数据
     */
    FpmOperateResult<Boolean> saveReportData(Report report);

    /**
     * 填报接口Save
     */
    void  saveReportData(List<ReportData> reportDataList, Long budgetSchemeId);

    /**
     * 填报报表Save
     */
    FpmOperateResult<Boolean> batchSaveReportData(List<Report> reportList);

    /**
     * 更新填报单的状态
     */
    void updateReport(Report reportList);

    /**
     * 批量填报单状态及填报单的数据更新
     */
    void batchUpdateReport(List<Report> reportList);

    /**
     * 批量保存填报数据
     * @param batchSaveParam 保存参数
     */
    FpmResponse<Void> batchSaveReportData(ReportDataBatchSaveParam batchSaveParam);
}
