package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportGenerateInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * Generates, checks, aggregates and recalculates report data for a fund plan system.
 */
public interface IReportService {

    /**
     * 生成报表
     * @param system
     * @param infoList
     * @return
     */
    FpmOperateResult<List<Report>> generateReport(FundPlanSystem system, List<ReportGenerateInfo> infoList);

    /**
     * 预览模板生成报表
     * @param system
     * @param template
     * @param orgId
     * @return
     */
    FpmOperateResult<Report> generateTemplatePreviewReport(FundPlanSystem system, ReportTemplate template, Long orgId);


    /**
     * 预览模板生成报表(不限版本)
     * @param system
     * @param template
     * @param orgId
     * @param orgViewId
     * @return
     */
    FpmOperateResult<Report> generateTemplatePreviewReport(FundPlanSystem system, ReportTemplate template, Long orgId , Long orgViewId);

    /**
     * 检查报表
     *
     * @param report
     * @param system
     * @param dimIds
     * @return
     */
    FpmOperateResult checkReport(Report report, FundPlanSystem system, String dimIds);

    /**
     * 是否减去下级
     * @param target
     * @param source
     * @return
     */
    FpmOperateResult sumSubData(ReportDataSource target, ReportDataSource source, FundPlanSystem system);

    /**
     * 减去下级
     * @param target
     * @param source
     * @return
     */
    FpmOperateResult subSubData(ReportDataSource target, ReportDataSource source, FundPlanSystem system);

    /**
     * 根据公式计算
     * @param sumData
     * @param system
     * @param reportForms
     * @return
     */
    @Deprecated
    FpmOperateResult<List<ReportData>> calcFormulaData(ReportDataSource sumData, FundPlanSystem system, List<ReportData> reportForms);

    /**
     * 重新计算 公式
     * @param target
     * @param system
     * @return
     */
    @Deprecated
    FpmOperateResult<List<ReportData>> calcFormulaData(ReportDataSource target, FundPlanSystem system);

    /**
     * 上级表，自定义成员计算
     * @param sumSource
     * @param system
     */
    void compareSortCustomMember(Report sumSource, FundPlanSystem system);

    /**
     * 上汇数据
     * @param sumSource
     * @param target
     * @param system
     */
    void sumToParent(ReportDataSource sumSource, ReportDataSource target, FundPlanSystem system);


    /**
     * 重新更新所有的报表公式
     * @param dataSource
     */
    @Deprecated
    void reBuildReportData(Report dataSource);

    /**
     * 重新更新所有的报表公式
     * @param dataSource
     */
    void reBuildReportData(Report dataSource, FundPlanSystem system);

    /**
     * 重新更新报表公式
     * @param dataSource
     * @param isFullRebuild 报表右边结果数据列是否全部更新
     */
    void reBuildReportData(Report dataSource, FundPlanSystem system, boolean isFullRebuild);


    /**
     * 公式计算报表
     * @param dataSource
     * @param system
     */
    void calculateReport(Report dataSource, FundPlanSystem system);

    /**
     * 公式计算报表
     * @param dataSource
     * @param system
     * @return
     */
    List<ReportData> calculateReportWithReturn(Report dataSource, FundPlanSystem system);


    /**
     * Fills the report with empty data cells for the given system.
     */
    void genEmptyReportData(Report report, FundPlanSystem system);
}
