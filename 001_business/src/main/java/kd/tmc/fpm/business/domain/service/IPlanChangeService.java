/*
 * Groups three plan change steps. transfer takes a report, a change report, the plan system and
 * the change header. beforeSave receives a change record with ids grouped by flow type, and
 * changeDataBuildByRD takes the change report and a report.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;

public interface IPlanChangeService {

    void transfer(Report report, PlanChangeReport planChangeReport, FundPlanSystem system, PlanChangeHeader header);

    void beforeSave(PlanChangeRecord record, Map<FlowType, Set<Long>> flowTypeSetMap, FundPlanSystem system);

    void changeDataBuildByRD(PlanChangeReport planChangeReport, Report report);
}
