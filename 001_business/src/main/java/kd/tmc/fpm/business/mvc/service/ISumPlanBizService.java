/*
 * Loads and saves summary plans, keyed by sumPlanId, and moves them through submit and audit and
 * their reversals. Loading returns a SumPlanRecord either directly or inside FpmOperateResult,
 * optionally with its reports. audit and unAudit also need the FundPlanSystem. Other methods
 * recount the plan, re-sum data into parent reports and generate org offset amounts. They also
 * build analysis reports that load the detail metric data as well.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public interface ISumPlanBizService {

    /**
     * Unlike the other loads, returns the record bare rather than in FpmOperateResult.
     */
    SumPlanRecord load(Long sumPlanId);

    FpmOperateResult<SumPlanRecord> load(Long orgId, FundPlanSystem fundPlanSystem, SumPlanHeader sumPlanHeader);

    FpmOperateResult<SumPlanRecord> loadWithReport(Long sumPlanId);

    FpmOperateResult<Void> save(SumPlanRecord sumPlanRecord);

    FpmOperateResult<Void> submit(Long sumPlanId);

    FpmOperateResult<Void> audit(Long sumPlanId, FundPlanSystem fundPlanSystem);

    FpmOperateResult<Void> unSubmit(Long sumPlanId);

    FpmOperateResult<Void> unAudit(Long sumPlanId, FundPlanSystem fundPlanSystem);

    /**
     * Marked deprecated; ISumPlanManageService declares an innerCancelAmt with the same signature.
     */
    @Deprecated
    FpmOperateResult<SumPlanRecord> innerCancelAmt(Long sumPlanId);

    /**
     * 获取当前汇总计划对应的sumPlanRecord
     */
    void getSumPlanReports(Long sumPlanId, SumPlanRecord sumPlanRecord, SumPlanHeader header);

    /**
     * 直接全量汇总汇总指标和公式指标
     */
    FpmOperateResult<Void> sumReportSumAllData(Long sumPlanId);

    /**
     * Returns the counts bare, while ISumPlanManageService.countSumPlan wraps the same type in
     * FpmOperateResult.
     */
    SumPlanRecordCount  countSumPlan(Long sumPlanId);

    FpmOperateResult<Void>  reSumDataToAllParent(List<Report> parentReportList);

    FpmOperateResult<Void> genSumOrgOffsetAmt(Long sumPlanId);

    /**
     * 加载汇总总计划分析表，同时加载所有明细的指标数据
     *
     * @return 分析表
     */
    FpmOperateResult<Report> loadSumPlanAnalysisReport(FundPlanSystem fundPlanSystem, ReportTemplate template, AnalysisHeader analysisHeader);

    /**
     * 加载汇总明细计划分析表，同时加载所有明细的指标数据
     *
     * @return 分析表
     */
    FpmOperateResult<Report> loadSumPlanDetailAnalysisReport(FundPlanSystem fundPlanSystem,ReportTemplate template, AnalysisHeader analysisHeader);
}
