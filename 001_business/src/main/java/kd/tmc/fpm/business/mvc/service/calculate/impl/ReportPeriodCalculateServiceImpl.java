/*
 * Both period roll-up operations have empty bodies, so calling either leaves the report and its
 * data unchanged.
 */
package kd.tmc.fpm.business.mvc.service.calculate.impl;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.mvc.service.calculate.ReportPeriodCalculateService;

public class ReportPeriodCalculateServiceImpl implements ReportPeriodCalculateService {

    @Override
    public void sumToParentPeriod(Report report, FundPlanSystem system) {
    }

    @Override
    public void sumToParentPeriodWithDelete(Report report, FundPlanSystem system) {
    }

}
