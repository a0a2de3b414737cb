/*
 * Declares loading of an execution bias analysis by ID and saving of a list of report data against
 * that same ID.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.tmc.fpm.business.domain.model.execbiasanalys.ExecBiasAnalys;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * @Description: 执行偏差分析仓储接口
 */
public interface IExecBiasAnalysRepository {
    ExecBiasAnalys load(Long id);

    void save(Long id, List<ReportData> reportDataList);
}
