/*
 * Declares business operations for execution bias analysis. These load the analysis by entity id,
 * load, save auxiliary data for and delete reports, and load the summary plan record. A report can
 * be loaded either from a summary plan id with its FundPlanSystem and MetricHeader, or from an
 * entity id with a MetricHeader. defaultMetricMemberIds gives the metric member ids for an entity,
 * and transfer takes a report and metric ids and returns nothing.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.execbiasanalys.ExecBiasAnalys;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public interface IExecBiasAnalysBizService {

    FpmOperateResult<ExecBiasAnalys> load(Long entityId);

    FpmOperateResult<Void> saveAuxReportData(Report report);

    FpmOperateResult<Report> loadReport(Long sumPlanId, FundPlanSystem system, MetricHeader metricHeader);

    void transfer(Report report, List<Long> metricIds);

    List<Long> defaultMetricMemberIds(Long entityId);

    FpmOperateResult<Report> loadReport(Long entityId, MetricHeader metricHeader);

    FpmOperateResult<Void> delete(Report report);

    FpmOperateResult<SumPlanRecord> loadSumReport(Long sumPlanId, FundPlanSystem system, SumPlanHeader sumPlanHeader);
}
