package kd.tmc.fpm.business.mvc.service.calculate;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;

/**
 * 处理指定期间的汇总计算;
 */
public interface ReportPeriodCalculateService {

    /**
     * 按子汇总到父期间
     * @param report
     */
    void sumToParentPeriod(Report report, FundPlanSystem system);

    /**
     * 按子汇总到父期间
     * @param report
     */
    void sumToParentPeriodWithDelete(Report report, FundPlanSystem system);

}
