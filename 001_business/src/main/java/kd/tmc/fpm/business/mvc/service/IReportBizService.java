package kd.tmc.fpm.business.mvc.service;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * Business operations on whole reports: generate, load, audit, submit, save and smart value fetch.
 */
public interface IReportBizService {

    /**
     * Returns the ids of the reports generated from the given prepare id.
     */
    FpmOperateResult<List<Long>> generateReportByPrepareId(Long prepareId);

    /**
     * load all date of the report and some of report's primary tags
     *
     * @param reportId        reportId
     * @return Report report header tag and report data list
     */
    FpmOperateResult<Report> loadReport(Long reportId);

    /**
     * load all date of the report
     *
     * @param reportId        reportId
     * @param fundPlanSystem  fundPlanSystem
     * @return Report report header tag and report data list
     */
    FpmOperateResult<Report> loadReport(Long reportId,FundPlanSystem fundPlanSystem, boolean needRollUpData);

    /**
     * 加载指标报表（包含引用数据）
     */
    FpmOperateResult<Report> loadReportContainRefData(Long reportId, FundPlanSystem system);

    /**
     * 查询引用权重列维度对应的数据
     */
    List<ReportData> queryRefAuxData(ReportTemplate template, FundPlanSystem fundPlanSystem, PeriodMember periodMember);

    /**
     *
     * @param reportId 报表id
     * @param metricHeader 指标主表信息
     */
    FpmOperateResult<Report> loadReportNotContRefData(Long reportId, MetricHeader metricHeader);

    /**
     * Same as the two-argument form, with an explicit choice of whether child-org data is rolled
     * up.
     */
    FpmOperateResult<Report> loadReportNotContRefData(Long reportId, boolean needRollUpData, MetricHeader metricHeader);

    /**
     * load reportData list of the report but no report metadata
     *
     * @param report          report
     * @return List<ReportData> report data list
     */
    FpmOperateResult<List<ReportData>> loadRollReportData(Report report,FundPlanSystem fundPlanSystem);

    /**
     * load reportData list of the report but no report metadata
     *
     * @param report          report
     * @param needRollUpData  is need roll up data (from children org)
     * @return List<ReportData> report data list
     */
    FpmOperateResult<List<ReportData>> loadRollReportData(Report report,FundPlanSystem fundPlanSystem, boolean needRollUpData);

    /**
     * 批量审核报表
     * @param result result
     * @param reportIds reportIds
     * @param userId user
     * @param isFromWF 是否来自工作流
     */
    FpmOperateResult auditReport(Long result, List<Long> reportIds, Long userId, boolean isFromWF);

    /**
     * unAudit report
     *
     * @param report report
     * @param unAuditType unPassed and unReported
     * @return operate result
     */
    FpmOperateResult unAuditReport(Report report, ReportOpType unAuditType);

    /**
     * 反提交报表
     * @param report report
     * @param opType opType
     */
    FpmOperateResult unSubmitReport(Report report, ReportOpType opType);

    /**
     * saveReport
     *
     * @param report      report
     * @return FpmOperateResult operate result
     */
    FpmOperateResult<Boolean> saveReport(Report report, FundPlanSystem fundPlanSystem);

    /**
     * 批量提交报表
     */
    void batchSubmitReport(Set<Long> reportIds);

    /**
     * Fills the report from bills matching the condition over dimList; append decides whether
     * fetched values are added or replace existing ones.
     */
    FpmOperateResult<Report> smartGetVal(BillMatchRule condition, Report report, FundPlanSystem fundPlanSystem, List<TemplateDim> dimList, boolean append);
}
