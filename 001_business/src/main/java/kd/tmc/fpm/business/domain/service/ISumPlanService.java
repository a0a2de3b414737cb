/*
 * Declares the summary-plan operations on reports and SumPlanReport objects. All but
 * rebuildReportData return an FpmOperateResult: the transfer, sum and sub methods carry Void, and
 * the upper and cancel methods carry a SumPlanUpdateInfo.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;

/**
 * The two transfer overloads take different inputs. One receives the record, system, inner cancel
 * records, approved amount record, data and contrast lists and header as separate arguments. The
 * other receives only a SumPlanInfo and a list of history data.
 */
public interface ISumPlanService {
    /**
     * 穿透汇总
     * @param sumPlanRecord
     * @param system
     * @param innerCancelRecordList
     * @param approvedAmountRecord
     * @param reportDataList 报表数据包
     * @param contrastDataList 对比数据包
     * @param sumPlanHeader
     * @return FpmOperateResult<Void>
     */

    FpmOperateResult<Void> transfer(SumPlanRecord sumPlanRecord, FundPlanSystem system,
                                    List<InnerCancelRecord> innerCancelRecordList, ApprovedAmountRecord approvedAmountRecord,
                                    List<ReportData> reportDataList, List<ReportData> contrastDataList,SumPlanHeader sumPlanHeader);

    /**
     * 穿透汇总穿透到个人
     * @param sumPlanInfo
     * @return FpmOperateResult<Void>
     */

    FpmOperateResult<Void> transfer(SumPlanInfo sumPlanInfo,List<ReportData> historyDatas);


    /**
     * 汇总表示数汇总
     * @param sumPlanReport
     * @param metricTypeList
     * @param isSync
     * @return
     */
    FpmOperateResult<Void> sumPlanReportSum(List<Report> sumPlanReportList, SumPlanReport sumPlanReport, List<TemplateMetricType> metricTypeList, boolean isSync);

    /**
     * 其他指标汇总-sum
     * @param sumPlanReport
     * @return
     */
    FpmOperateResult<Void>  sumPlanReportChangeSum(List<Report> sumPlanReportList, SumPlanReport sumPlanReport);

    /**
     * 汇总表指标汇总-sub
     * @param sumPlanReport
     * @param metricTypeList
     * @param isSync
     * @return
     */
    FpmOperateResult<Void> sumPlanReportSub(List<Report> sumPlanReportList, SumPlanReport sumPlanReport, List<TemplateMetricType> metricTypeList, boolean isSync);

    /**
     * Takes the same report list and SumPlanReport as sumPlanReportChangeSum. Unlike
     * sumPlanReportSub, it has no metric type list or sync flag.
     */
    FpmOperateResult<Void> sumPlanReportChangeSub(List<Report> sumPlanReportList, SumPlanReport sumPlanReport);

    /**
     * This overload takes no metric member list; the result wraps a SumPlanUpdateInfo.
     */
    FpmOperateResult<SumPlanUpdateInfo> sumPlanReportUpper(List<Report> sumPlanWithDatas, SumPlanReport sumPlanReport, FundPlanSystem system);

    /**
     * Same as the overload above, plus the list of metric members to work on.
     */
    FpmOperateResult<SumPlanUpdateInfo> sumPlanReportUpper(List<Report> sumPlanWithDatas, SumPlanReport sumPlanReport, FundPlanSystem system, List<MetricMember> metricMembers);

    /**
     * Takes the same three arguments as the first sumPlanReportUpper overload and returns the same
     * result type.
     */
    FpmOperateResult<SumPlanUpdateInfo> cancelSumPlanReportUpper(List<Report> sumPlanWithDatas, SumPlanReport sumPlanReport, FundPlanSystem system);

    /**
     * Shaped like the four-argument sumPlanReportUpper, with the report list passed as transData.
     */
    FpmOperateResult<SumPlanUpdateInfo> sdkReportPlanReportUpperSum(List<Report> transData, SumPlanReport sumPlanReport, FundPlanSystem system, List<MetricMember> metricMembers);

    /**
     * Unlike the other members, this returns no FpmOperateResult and takes only a SumPlanInfo.
     */
    void rebuildReportData(SumPlanInfo sumPlanInfo);
}
