package kd.tmc.fpm.business.mvc.service.calculate;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 不同计算场景处理service
 *
 */
public interface ReportCalculateService {

    /**
     * 执行计算逻辑;
     * @param report
     */
    List<ReportData> calculateReport(Report report);

}
