/*
 * Writes fund-plan report data through four kinds of entry point. The first is a single interface
 * update keyed by dimension members and metric names. The second saves whole Report models into
 * their stored head and entries. The third inserts or updates raw data rows by id, and the fourth
 * is a validated batch write that recalculates and sums upward inside one transaction. The
 * interface update finds the target report, checks its dimension members and metrics, then walks
 * each main report with its matched child reports, subtracting, writing, recalculating, re-summing
 * and saving. Whole-report saves give new rows global ids before the entry save service writes the
 * head, data, remark and source-id entries onto the loaded head record. The repositories and
 * services in the fields are built once in the constructor and shared by the methods.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.domain.DataSaveResult;
import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveParam;
import kd.tmc.fpm.business.dataproc.save.impl.ReportDataBatchSaveParamTransferStrategy;
import kd.tmc.fpm.business.dataproc.save.impl.ReportDataBatchSaveParamValidator;
import kd.tmc.fpm.business.dataproc.save.impl.ReportDataBatchUpperSumService;
import kd.tmc.fpm.business.dataproc.save.impl.ReportEntrySaveServiceImpl;
import kd.tmc.fpm.business.dataproc.save.impl.SyncShrekReportDataServiceImpl;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FpmErrorCodeEnum;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.MainSubReport;
import kd.tmc.fpm.business.domain.model.sumplan.ReportKey;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.impl.ReportService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.impl.FpmTracer;
import kd.tmc.fpm.olap.enums.ShrekSyncStatus;
import kd.tmc.fpm.olap.enums.SyncLogType;
import kd.tmc.fpm.olap.model.ShrekSyncLog;
import kd.tmc.fpm.olap.service.log.SyncLogSaveService;
import kd.tmc.fpm.olap.service.log.impl.SyncLogSaveServiceImpl;

public class ReportDataSaveService implements IReportDataSaveService {

    private static Log logger = LogFactory.getLog(ReportDataSaveService.class);

    private IReportRepository reportRep;
    private ISumPlanRepository sumPlanRep;
    private ITemplateRepository templateRep;
    private IReportService reportService;
    private IDimensionRepository dimensionRepository;
    private SyncLogSaveService syncLogSaveService;
    /**
     * Built as a wrapper around the plain entry save service; saveReport4BatchSaveReportData casts
     * this field back to SyncShrekReportDataServiceImpl to call syncReport, so any other
     * implementation placed here breaks the batch path with a ClassCastException.
     */
    private IReportEntrySaveService reportEntrySaveService;
    private IReportDataQueryService reportDataQueryService;
    /**
     * Taken from the service factory rather than constructed here; only saveReportData(Report)
     * uses it, to keep the relations between a report's rows and their source rows.
     */
    private final IInOutCollectSaveService iInOutCollectSaveService;

    public ReportDataSaveService() {
        this.reportRep = new ReportRepository();
        this.sumPlanRep = new SumPlanRepository();
        this.templateRep = new TemplateRepository();
        this.reportService = new ReportService();
        this.dimensionRepository = new DimensionRepository();
        this.syncLogSaveService = new SyncLogSaveServiceImpl();
        this.reportEntrySaveService = new SyncShrekReportDataServiceImpl(new ReportEntrySaveServiceImpl());
        this.reportDataQueryService = new ReportDataQueryService();
        this.iInOutCollectSaveService = FpmServiceFactory.getBizService(IInOutCollectSaveService.class);
    }


    /**
     * Interface update of one cell or a set of cells. It checks in a fixed order: dimension
     * members, the report key, that the report or summary record exists, the metrics, the leaf
     * subject and the report state. It returns an error result at the first failure instead of
     * throwing. A summary record found by id always fails in the metric loop, because at least one
     * metric is required there. So success is only possible with a planning report, and the write
     * then goes through updateReportDataAmt.
     */
    @Override
    public FpmOperateResult<Boolean> saveReportData(ReportDataSaveObject saveObject) {
        logger.info("保存报表数据");

        Long reportId = saveObject.getReportId();
        Long reportDataId = saveObject.getReportDataId();
        Long systemId = saveObject.getSystemId();
        Long templateId = saveObject.getTemplateId();
        String templateName = saveObject.getTemplateName();
        Long reportPeriodId = saveObject.getReportPeriodId();
        Long reportOrgId = saveObject.getReportOrgId();
        Long companyId = saveObject.getCompanyId();
        Long entryPeriodId = saveObject.getEntryPeriodId();
        Long subjectId = saveObject.getSubjectId();
        Long settleTypeId = saveObject.getSettleTypeId();
        Long currencyId = saveObject.getCurrencyId();

        DimensionRepository dimRep = new DimensionRepository();
        if (systemId != null) {
            FundPlanSystem system = dimRep.loadSystem(systemId);
            system.getDimList();
        }

        // Maps each supplied dimension member id to its name, only to build the "no matching row"
        // message; being a HashMap, the names may come out in any order, and equal ids collapse to
        // one entry.
        Map<Long, String> dimensionMap = new HashMap<>(2);

        //公司维度
        if(EmptyUtil.isNoEmpty(companyId)) {
            //查询维度是否存在
            DynamicObject company = TmcDataServiceHelper.loadSingle(companyId, "fpm_member");
            // Each supplied dimension id must load as an fpm_member record; a null or empty id
            // skips its check and later acts as a wildcard when rows are matched. The same pattern
            // repeats for period, subject, settlement type and currency, and the first missing
            // member ends the call with its id in the message.
            if(EmptyUtil.isEmpty(company)) {
                return FpmOperateResult.error(
                        String.format(ResManager.loadKDString("接入失败，维度信息异常，体系中找不到对应的公司维度【%1$s】",
                                        "ReportDataSaveService_0", "tmc-fpm-business", new Object[0]), companyId));
            }
            dimensionMap.put(companyId, company.getString("name"));
        }
        //期间维度
        if(EmptyUtil.isNoEmpty(entryPeriodId)) {
            //查询维度是否存在
            DynamicObject entryPeriod = TmcDataServiceHelper.loadSingle(entryPeriodId, "fpm_member");
            if(EmptyUtil.isEmpty(entryPeriod)) {
                return FpmOperateResult.error(
                        String.format(ResManager.loadKDString("接入失败，维度信息异常，体系中找不到对应的期间维度【%1$s】",
                                        "ReportDataSaveService_1", "tmc-fpm-business", new Object[0]), entryPeriodId));
            }
            dimensionMap.put(entryPeriodId, entryPeriod.getString("name"));
        }
        // 计划科目
        if(EmptyUtil.isNoEmpty(subjectId)) {
            //查询维度是否存在
            DynamicObject subject = TmcDataServiceHelper.loadSingle(subjectId, "fpm_member");
            if(EmptyUtil.isEmpty(subject)) {
                return FpmOperateResult.error(
                        String.format(ResManager.loadKDString("接入失败，维度信息异常，体系中找不到对应的计划科目维度【%1$s】",
                                        "ReportDataSaveService_2", "tmc-fpm-business", new Object[0]), subjectId));
            }
            dimensionMap.put(subjectId, subject.getString("name"));
        }
        // 结算方式维度
        if(EmptyUtil.isNoEmpty(settleTypeId)) {
            //查询维度是否存在
            DynamicObject settleType = TmcDataServiceHelper.loadSingle(settleTypeId, "fpm_member");
            if(EmptyUtil.isEmpty(settleType)) {
                return FpmOperateResult.error(
                        String.format(ResManager.loadKDString("接入失败，维度信息异常，体系中找不到对应的结算维度【%1$s】",
                                        "ReportDataSaveService_3", "tmc-fpm-business", new Object[0]), settleTypeId));
            }
            dimensionMap.put(settleTypeId, settleType.getString("name"));
        }
        // 币别维度
        if(EmptyUtil.isNoEmpty(currencyId)) {
            //查询维度是否存在
            DynamicObject currency = TmcDataServiceHelper.loadSingle(currencyId, "fpm_member");
            if(EmptyUtil.isEmpty(currency)) {
                return FpmOperateResult.error(
                        String.format(ResManager.loadKDString("接入失败，维度信息异常，体系中找不到对应的币别维度【%1$s】",
                                        "ReportDataSaveService_4", "tmc-fpm-business", new Object[0]), currencyId));
            }
            dimensionMap.put(currencyId, currency.getString("name"));
        }


        // Without a report id the report is found by key, which needs a template id or name plus
        // system, reporting period and reporting org. For example, a report id of null with a
        // template name but no org id fails here with the second message.
        if(reportId == null) {
            if(templateId == null && EmptyUtil.isEmpty(templateName)) {
                return FpmOperateResult.error(ResManager.loadKDString("【模板ID】和【模板名称】不能同时为空", "ReportDataSaveService_5", "tmc-fpm-business", new Object[0]));
            }
            if(systemId == null || reportPeriodId == null || reportOrgId == null) {
                return FpmOperateResult.error(ResManager.loadKDString("【单据id】和【体系+模板+编报主体+编报期间】不能同时为空", "ReportDataSaveService_6", "tmc-fpm-business", new Object[0]));
            }
        }

        Report report = null;
        SumPlanRecord sumPlanRecord = null;
        // A report id is tried first as a planning report; only when none is found is it loaded as
        // a summary-plan record.
        if(reportId != null) {
            Set<Long> reportIds = new HashSet<>(1);
            reportIds.add(reportId);
            List<Report> reportList = getReport(reportIds, t -> t.setNeedTemplate(true));
            if(EmptyUtil.isNoEmpty(reportList)) {
                report = reportList.get(0);
            }
            if(EmptyUtil.isEmpty(report)) {
                sumPlanRecord = sumPlanRep.load(reportId);
            }
        }else {
            // A given template id wins; the name is looked up only when the id is null, and an
            // unknown name ends the call.
            if(templateId == null) {
                ReportTemplate template = templateRep.loadTemplate(templateName);
                if(EmptyUtil.isEmpty(template)) {
                    return FpmOperateResult.error(ResManager.loadKDString("【模板名称】不存在", "ReportDataSaveService_7", "tmc-fpm-business", new Object[0]));
                }
                templateId = template.getId();
            }
            // loadReport finds at most one report for the key, so taking the first element is the
            // whole result.
            List<Report> reportList = loadReport(systemId, templateId, reportPeriodId, reportOrgId, t -> t.setNeedTemplate(true));
            if(EmptyUtil.isNoEmpty(reportList)) {
                report = reportList.get(0);
            }
        }

        if(EmptyUtil.isEmpty(report) && EmptyUtil.isEmpty(sumPlanRecord)) {
            return FpmOperateResult.error(ResManager.loadKDString("【计划编制】和【汇总编制】都不存在", "ReportDataSaveService_8", "tmc-fpm-business", new Object[0]));
        }

        List<ReportDataSaveObject.MetricMember> metricMembers = saveObject.getMetricMembers();
        if(EmptyUtil.isEmpty(metricMembers)) {
            return FpmOperateResult.error(ResManager.loadKDString("【度量值列表】不能为空", "ReportDataSaveService_9", "tmc-fpm-business", new Object[0]));
        }

        //查询度量值是否存在
        Long metricSystemId = systemId;
        // With no system id in the request, metrics are looked up in the system of the found
        // report, or else of the first report in the summary record; that record is non-null here
        // because the check above passed.
        if (metricSystemId == null) {
            Report idReport = report != null ? report : (EmptyUtil.isNoEmpty(sumPlanRecord.getSumPlanReportList()) ? sumPlanRecord.getSumPlanReportList().get(0) : null);
            metricSystemId = idReport != null ? idReport.getSystemId() : null;
        }
        // Only enabled members of the metric dimension in that system are candidates.
        QFilter qFilter = new QFilter("bodysystem", "=", metricSystemId);
        qFilter.and("enable", "=", "1").and("dimtype", "=", DimensionType.METRIC.getNumber());
        DynamicObject[] sysMetricMembers = TmcDataServiceHelper.load("fpm_member", "id,name,number,metrictype,preset,dimtype", new QFilter[]{qFilter});

        // Keyed by member number; if two loaded members share a number the later one wins.
        Map<String, DynamicObject> sysMetricMemberMap = Arrays.stream(sysMetricMembers).collect(Collectors.toMap(c -> c.getString("number"), c -> c, (key1, key2) -> key2));

        // Collects the system names of all requested metrics for the leaf-subject error below,
        // e.g. "度量值：【A】【B】".
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("度量值：", "ReportDataSaveService_10", "tmc-fpm-business", new Object[0]));
        StringBuilder notAllowUpdateField = new StringBuilder();
        for (ReportDataSaveObject.MetricMember metricMember : metricMembers) {
            DynamicObject sysMetricMember = sysMetricMemberMap.get(metricMember.getNumber());
            if(EmptyUtil.isEmpty(sysMetricMember)) {
                return FpmOperateResult.error(String.format(ResManager.loadKDString("度量值：【%1$s】不存在", "ReportDataSaveService_11", "tmc-fpm-business", new Object[0]), metricMember.getName()));
            }
            // The metric type is written back onto the caller's member; the state checks below and
            // setReportDataAmt read it, so this loop must run before them.
            metricMember.setMetrictype(sysMetricMember.getString("metrictype"));
            sb.append(String.format("【%s】", sysMetricMember.getString("name")));
            // The caller's metric name is compared with these localized names; each hit is
            // collected, and once the loop ends any hit fails the whole call, so a request naming
            // one of them is never written even alongside allowed metrics.
            if (Arrays.asList(ResManager.loadKDString("计划参考值", "ReportDataSaveService_12", "tmc-fpm-business", new Object[0]), ResManager.loadKDString("上报额度", "ReportDataSaveService_13", "tmc-fpm-business", new Object[0]), ResManager.loadKDString("核定计划额度", "ReportDataSaveService_14", "tmc-fpm-business", new Object[0])).contains(metricMember.getName())) {
                notAllowUpdateField.append(String.format("【%s】", metricMember.getName()));
            }

            // A planning report takes only base metrics, and a summary record takes none: only base
            // metrics are ever written. The first bad member stops the call.
            if(EmptyUtil.isNoEmpty(report) && !MetricMemberTypeEnum.BASE.getValue().equals(sysMetricMember.getString("metrictype"))) {
                return FpmOperateResult.error(String.format(ResManager.loadKDString("数据接入失败，度量值：【%1$s】的度量类型非基础度量，无法通过接入到计划表内", "ReportDataSaveService_15", "tmc-fpm-business", new Object[0]), metricMember.getName()));
            }

            if(EmptyUtil.isNoEmpty(sumPlanRecord)) {
                return FpmOperateResult.error(String.format(ResManager.loadKDString("数据接入失败，汇总处理单据不支持接口更新%1$s的数据。", "ReportDataSaveService_16", "tmc-fpm-business", new Object[0]), metricMember.getName()));
            }
        }

        // Reached only when every metric exists and is a base metric of a planning report.
        if (EmptyUtil.isNotBlank(notAllowUpdateField)) {
            return FpmOperateResult.error(String.format(ResManager.loadKDString("接入失败，%1$s记录不支持接入写入更新。", "ReportDataSaveService_17", "tmc-fpm-business", new Object[0]), notAllowUpdateField));
        }

        // Not reached with a summary record, which takes no metric above.
        if (sumPlanRecord != null && EmptyUtil.isNoEmpty(sumPlanRecord.getSumPlanReportList())) {
            report = sumPlanRecord.getSumPlanReportList().get(0);
        }

        // Only leaf account settings (those with no children) of the report's template are allowed
        // targets.
        List<TemplateAccountSetting> subjects = null;
        if(report != null){
            ReportTemplate template = report.getTemplate();
            if(template != null){
                subjects = template.getAccountSettings().stream().filter(
                        subject -> EmptyUtil.isEmpty(subject.getChildren())).collect(Collectors.toList());
            }
        }
        // A subject id must match a leaf setting of the template; with no template loaded the list
        // stays null and any subject id fails here.
        if(subjectId != null) {
            Optional<TemplateAccountSetting> settingOptional = Optional.empty();
            if (subjects!= null ){
                settingOptional = subjects.stream().filter(c -> subjectId.equals(c.getAccountMemId())).findFirst();
            }
            if(!settingOptional.isPresent()) {
                return FpmOperateResult.error(
                        String.format(ResManager.loadKDString("接入失败，仅支持通过接口更新叶子节点的维度组合下的%1$s的记录。", "ReportDataSaveService_18", "tmc-fpm-business", new Object[0]), sb));
            }
        }

        if(report != null) {
            //不能从接口系统更新的度量值不能接入
            for (ReportDataSaveObject.MetricMember metricMember : metricMembers) {
                if(MetricMemberTypeEnum.BASE.getValue().equals(metricMember.getMetrictype())) {
                    if(ResManager.loadKDString("计划额度", "ReportDataSaveService_19", "tmc-fpm-business", new Object[0]).equals(metricMember.getName())) {
                        //非暂存状态不能更新“计划额度”字段
                        if(ReportProcessStatus.SAVE != report.getProcessStatus() ) {
                            return FpmOperateResult.error(String.format(ResManager.loadKDString("计划编制单据【%1$s】非暂存状态，不支持接口写入【计划额度】数据。", "ReportDataSaveService_20", "tmc-fpm-business", new Object[0]), report.getNumber()));
                        }
                    }else if(Arrays.asList(
                                            ResManager.loadKDString("预占用额度", "ReportDataSaveService_21", "tmc-fpm-business", new Object[0]),
                                            ResManager.loadKDString("已执行额度", "ReportDataSaveService_22", "tmc-fpm-business", new Object[0])
                                        ).contains(
                            metricMember.getName())) {
                        //失效状态，不能更新
                        if(ReportStatus.DISABLE == report.getReportStatus()) {
                            return FpmOperateResult.error(String.format(ResManager.loadKDString("计划编制单据【%1$s】非生效状态，不支持接口写入【预占用额度】【已执行额度】数据。", "ReportDataSaveService_23", "tmc-fpm-business", new Object[0]), report.getNumber()));
                        }
                    }
                }
            }

            // A null result means the write succeeded; any non-null result is the error to return
            // unchanged.
            FpmOperateResult<Boolean> dimensionSb = updateReportDataAmt(reportDataId, companyId, entryPeriodId, subjectId, settleTypeId, currencyId, dimensionMap, report, metricMembers);
            if (dimensionSb != null) return dimensionSb;
        }
        return FpmOperateResult.success(true);
    }

    /**
     * 更新报表数据金额
     */
    private FpmOperateResult<Boolean> updateReportDataAmt(Long reportDataId, Long companyId, Long entryPeriodId, Long subjectId, Long settleTypeId, Long currencyId, Map<Long, String> dimensionMap, Report report, List<ReportDataSaveObject.MetricMember> metricMembers) {
        // Reloads the report with template, company members and period members, which
        // groupMainSubReport needs to match main and child reports by template and org.
        Set<Long> reportIds = new HashSet<>(1);
        reportIds.add(report.getId());

        List<Report> reportList = getReport(reportIds, t -> {
            t.setNeedTemplate(true);
            t.setNeedCompanyMember(true);
            t.setNeedPeriodMember(true);
        });
        // The system supplies the dimension and formula rules used by the subtraction, summing and
        // formula steps below.
        FundPlanSystem system = dimensionRepository.loadSystem(report.getSystemId());

        // The target report may be a main report with children, or a child whose main report is
        // then looked up; each group is processed and saved on its own.
        List<MainSubReport> mainSubReportList = groupMainSubReport(reportList);
        for (MainSubReport mainSubReport : mainSubReportList) {
            // Full reports for every id in the group are loaded, and the steps below work on these
            // copies, found by id, rather than on the lighter reports used for grouping.
            List<Report> reports = reportRep.loadReport(mainSubReport.getReportIds());
            Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
            Report mainReport = reportMap.get(mainSubReport.getMainReport().getId());
            List<Report> childReports = mainSubReport.getChildReports();
            // A main report with no child reports still falls through to updating its own rows
            // below.
            if(EmptyUtil.isEmpty(childReports)){
                logger.info("主表【{} {}】没有核定子表数据", mainReport.getNumber(), mainReport.getName());
            }
            // Becomes true once any child has been saved or the main report's own rows changed; it
            // decides between saving the main report and failing.
            boolean needSaveMain = false;
            for (Report childReport : childReports) {
                //1-先从主表减子表
                Report subReport = reportMap.get(childReport.getId());
                // The child's current values are taken out of the main report first, so that
                // summing the child back after its update leaves the main report with the net
                // change. For example, a main amount of 100 that includes a child's 30 drops to
                // 70, the child is set to 50, and summing gives 120.
                reportService.subSubData(mainReport, subReport, system);
                List<ReportData> updatedReportDataList = updateReportData(companyId, entryPeriodId, subjectId, settleTypeId, currencyId, subReport, reportDataId, metricMembers);
                // If no child row matches, the subtraction above is undone, and this child is
                // not saved.
                if(EmptyUtil.isEmpty(updatedReportDataList)) {
                    logger.info("子表【{} {}】数据没有发生改变", subReport.getNumber(), subReport.getName());
                    reportService.sumSubData(mainReport, subReport, system);
                    continue;
                }
                //2-计算子表公式
                reportService.calcFormulaData(subReport, system, updatedReportDataList);
                //3-重新优化汇总数据
                reportService.reBuildReportData(subReport);
                //4-汇总子表数据到主表
                reportService.sumSubData(mainReport, subReport, system);
                //5-保存子表数据
                reportRep.saveReport(subReport);
                needSaveMain = true;
            }
            //更新主表自身
            List<ReportData> updatedReportDataList = updateReportData(companyId, entryPeriodId, subjectId, settleTypeId, currencyId, mainReport, reportDataId, metricMembers);
            if(EmptyUtil.isNoEmpty(updatedReportDataList)) {
                logger.info("主表【{} {}】数据发生改变，改变数据：【{}】", mainReport.getNumber(), mainReport.getName(), updatedReportDataList.stream().collect(Collectors.toMap(ReportData::getId, ReportData::getOriginalPlanAmt)));
                needSaveMain = true;
            }
            // Neither the main report nor any child had a matching row, so nothing in this group
            // was written.
            if(!needSaveMain) {
                //接入失败，计划表内找不到对应维度组合【%1$s】下的记录，无法执行写入。
                StringBuilder dimensionSb = new StringBuilder();
                // Dimension names are joined with a trailing slash after each, e.g.
                // "CompanyA/SubjectB/".
                dimensionMap.forEach((t, u) -> {
                    dimensionSb.append(u);
                    dimensionSb.append("/");
                });
                return FpmOperateResult.error(String.format(ResManager.loadKDString("数据接入失败，计划表内找不到对应维度组合【%1$s】下的记录，无法执行写入。", "ReportDataSaveService_24", "tmc-fpm-business", new Object[0]), dimensionSb));
            }
            // Formulas over the whole main report are recalculated after all children have been
            // summed in and its own rows set.
            reportService.calcFormulaData(mainReport, system);
            //5-重新优化汇总数据
            reportService.reBuildReportData(mainReport);
            //6-保存主表数据
            reportRep.saveReport(mainReport);
        }
        // Null tells saveReportData that every group was saved.
        return null;
    }

    /**
     * 设置报表数据金额
     */
    private void setReportDataAmt(List<ReportDataSaveObject.MetricMember> metricMembers, ReportData reportData) {
        // Every base metric writes the same request value, planAmt, into the field chosen by its
        // name; names outside these six leave the row unchanged. For example, a metric named as
        // PLANAMT with a planAmt of 500 sets the row's plan amount to 500, and one named as
        // LOCKAMT with 500 sets the lock amount instead.
        for (ReportDataSaveObject.MetricMember metricMember : metricMembers) {
            if (MetricMemberTypeEnum.BASE.getValue().equals(metricMember.getMetrictype())) {
                if (TemplateMetricType.PLANAMT.getName().equals(metricMember.getName())) {             //计划额度
                    reportData.setPlanAmt(metricMember.getPlanAmt());
                } else if (TemplateMetricType.REPORTPLANAMT.getName().equals(metricMember.getName())) {  //上报额度
                    reportData.setReportPlanAmt(metricMember.getPlanAmt());
                } else if (TemplateMetricType.ORIGINALPLANAMT.getName().equals(metricMember.getName())) {  //核定额度
                    reportData.setOriginalPlanAmt(metricMember.getPlanAmt());
                } else if (TemplateMetricType.PLANREFERENCEAMT.getName().equals(metricMember.getName())) {  //计划参考值
                    reportData.setPlanReferenceAmt(metricMember.getPlanAmt());
                } else if (TemplateMetricType.LOCKAMT.getName().equals(metricMember.getName())) {   //预占用额度
                    reportData.setLockAmt(metricMember.getPlanAmt());
                } else if (TemplateMetricType.ACTMAT.getName().equals(metricMember.getName())) {   //已执行额度
                    reportData.setActAmt(metricMember.getPlanAmt());
                }
            }
        }
        // The row is marked dirty even when no metric name matched, so it is still treated as
        // changed by later saves.
        reportData.setDirty(true);
    }

    /**
     * 更新报表数据
     * @param companyId          公司
     * @param entryPeriodId      录入期间
     * @param subjectId          计划科目
     * @param settleTypeId       结算方式
     * @param currencyId         币别
     * @param report             报表
     * @param reportDataId       报表数据ID
     * @param metricMembers      度量值
     */
    private List<ReportData> updateReportData(Long companyId, Long entryPeriodId, Long subjectId, Long settleTypeId, Long currencyId,
                                              Report report, Long reportDataId,
                                              List<ReportDataSaveObject.MetricMember> metricMembers) {
        // Holds the rows that were written; an empty list tells the caller nothing matched in this
        // report.
        List<ReportData> updatedReportDataList = new ArrayList<>(64);
        List<ReportData> reportDataList = report.getReportDataList();
        // A row id, when given, picks that single row and the dimension ids are ignored; an id not
        // found in this report yields an empty list.
        if(reportDataId != null) {
            Optional<ReportData> first = report.getReportDataList().stream().filter(item -> item.getId().equals(reportDataId)).findFirst();
            if(first.isPresent()) {
                setReportDataAmt(metricMembers, first.get());
                updatedReportDataList.add(first.get());
            }
        }else {
            // Each null dimension id is a wildcard; a row is written only when every non-null id
            // equals the row's value for that dimension. For example, with only companyId 7 set,
            // every row whose company value is 7 is updated. Long.equals matches only a Long value
            // holding the same number.
            for (ReportData reportData : reportDataList) {
                boolean companyExists = false;
                boolean entryPeriodExists = false;
                boolean subjectExists = false;
                boolean settleTypeExists = false;
                boolean currencyExists = false;

                Object companyDimVal = reportData.getDimValByDimType(DimensionType.COMPANY, null);
                Object periodVal = reportData.getDimValByDimType(DimensionType.PERIOD, null);
                Object subjectVal = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
                Object settlementVal = reportData.getDimValByDimType(DimensionType.SETTLEMENT_TYPE, null);
                Object currencyVal = reportData.getDimValByDimType(DimensionType.CURRENCY, null);

                if(companyId != null) {
                    if(companyId.equals(companyDimVal)) {
                        companyExists = true;
                    }
                }else {
                    companyExists = true;
                }
                if(entryPeriodId != null) {
                    if(entryPeriodId.equals(periodVal)) {
                        entryPeriodExists = true;
                    }
                }else {
                    entryPeriodExists = true;
                }
                if(subjectId != null) {
                    if(subjectId.equals(subjectVal)) {
                        subjectExists = true;
                    }
                }else {
                    subjectExists = true;
                }
                if(settleTypeId != null) {
                    if(settleTypeId.equals(settlementVal)) {
                        settleTypeExists = true;
                    }
                }else {
                    settleTypeExists = true;
                }
                if(currencyId != null) {
                    if(currencyId.equals(currencyVal)) {
                        currencyExists = true;
                    }
                }else {
                    currencyExists = true;
                }

                if(companyExists && entryPeriodExists && subjectExists && settleTypeExists && currencyExists) {
                    setReportDataAmt(metricMembers, reportData);
                    updatedReportDataList.add(reportData);
                }
            }
        }
        return updatedReportDataList;
    }

    /**
     * Builds main/child calculation groups in two passes. First, each main report takes the child
     * reports whose template is one of its detail-input child templates and whose first company
     * member has the same id. Then each child left over looks up its parent through the
     * repository, keyed by org, period and parent template. Children with no company member or no
     * parent found are left out of every group.
     */
    public List<MainSubReport> groupMainSubReport(List<Report> reportList){
        //分主子表
        Map<Boolean, List<Report>> groupMainSubReportMap =
                reportList.stream().collect(Collectors.groupingBy(r->r.getTemplate().isMainTable()));
        List<Report> subReportList = groupMainSubReportMap.getOrDefault(Boolean.FALSE, Collections.emptyList());
        List<Report> mainReportList = groupMainSubReportMap.getOrDefault(Boolean.TRUE,Collections.emptyList());

        //给子表分类
        Map<Long, List<Report>> groupBySubTemReportMap =
                subReportList.stream().collect(Collectors.groupingBy(r->r.getTemplate().getId()));

        //主子表计算关系列表
        List<MainSubReport> mainSubReportList = new ArrayList<>(8);

        //先处理主表下按子模板和编报主体匹配到的子表
        for (Report mainReport : mainReportList) {

            ReportTemplate mainTemplate = mainReport.getTemplate();
            List<OrgMember> mainReportOrgList = mainReport.getCompanyMemberList();
            //找主表的所有子表ID
            List<TemplateAccountSetting> accountSettings = mainTemplate.getAccountSettings();
            // Child templates are those named by account settings with detail input and a
            // non-empty child template id.
            Set<Long> childTemplateIds =
                    accountSettings.stream().filter(as -> as.getInputType() == ReportInputType.DETAIL_INPUT &&
                            EmptyUtil.isNoEmpty(as.getChildTemplateId())).map(TemplateAccountSetting::getChildTemplateId).collect(Collectors.toSet());
            MainSubReport mainSubReport = new MainSubReport(mainReport);

            for (Long childTemplateId : childTemplateIds) {
                if(!groupBySubTemReportMap.containsKey(childTemplateId)){
                    logger.info("对查询到的子表按模板分组:{}后没有找到子模板：{}",groupBySubTemReportMap,groupBySubTemReportMap.keySet(),childTemplateId);
                    continue;
                }
                List<Report> subReports = groupBySubTemReportMap.get(childTemplateId);
                logger.info("主表：{},找到子模板:{}下的可能子表:{}",mainReport.getNumber(),childTemplateId,subReports.stream().map(Report::getNumber).collect(Collectors.joining(";")));
                //根据组织相同，关联主表下的子表
                Iterator<Report> iterator = subReports.iterator();
                // A matched child is removed both from its template group and from the leftover
                // list, so it joins at most one main report and is not searched for again in the
                // second pass.
                while (iterator.hasNext()){
                    Report next = iterator.next();
                    List<OrgMember> subReportOrgList = next.getCompanyMemberList();
                    if(EmptyUtil.isNoEmpty(mainReportOrgList) && EmptyUtil.isNoEmpty(subReportOrgList)){
                        logger.info("主表：{}，编报主体：{}，子表：{}，编报主体：{}",mainReport.getNumber(),mainReportOrgList.get(0).getName(),
                                next.getNumber(),subReportOrgList.get(0).getName());
                        // Only the first company member of each side is compared.
                        if(Objects.equals(mainReportOrgList.get(0).getId(),subReportOrgList.get(0).getId())){
                            mainSubReport.addChildReport(next);
                            logger.info("主表：{}，找到子表：{}",mainReport.getNumber(),next.getNumber());
                            iterator.remove();
                            subReportList.remove(next);
                        }
                    }
                }
                // Emptied template groups are removed so later main reports skip them at once.
                if(EmptyUtil.isEmpty(subReports)){
                    groupBySubTemReportMap.remove(childTemplateId);
                }
            }
            mainSubReportList.add(mainSubReport);
        }

        //无对应主表的子表
        if(EmptyUtil.isEmpty(subReportList)){
            return mainSubReportList;
        }
        //Map<主表Key，主表子表计算关系>，用于记录主表和子表的关系
        Map<ReportKey, MainSubReport> mainSubReportMap = new HashMap<>(16);

        for (Report subReport : subReportList) {
            logger.info("开始为子表：{}查找主表",subReport.getNumber());
            List<OrgMember> companyMemberList = subReport.getCompanyMemberList();
            if(EmptyUtil.isEmpty(companyMemberList)){
                continue;
            }
            Long orgId = companyMemberList.get(0).getId();
            // The key uses the child's first company member and first period member, so the period
            // list must not be empty here.
            ReportKey reportKey = new ReportKey(orgId, subReport.getPeriodMemberList().get(0).getId(), subReport.getParentTemplateId());
            // The parent is queried once per key, and children that share a key join the same
            // group.
            MainSubReport mainSubReport = mainSubReportMap.computeIfAbsent(reportKey, k -> {
                //查询子表的上级主表
                return new MainSubReport(reportRep.queryParentReport(reportKey.getOrgId(), reportKey.getPeriodId(), reportKey.getTemplateId()));
            });
            // No parent report was found; the key is removed, so the next child with the same key
            // queries again.
            if(Objects.isNull(mainSubReport.getMainReport())){
                mainSubReportMap.remove(reportKey);
                continue;
            }
            logger.info("子表：{}，找到主表：{}",subReport.getNumber(),mainSubReport.getMainReport().getNumber());
            mainSubReport.addChildReport(subReport);

        }
        // Groups found in the second pass come after the main-first groups, in the map's own
        // order.
        mainSubReportList.addAll(mainSubReportMap.values());

        return mainSubReportList;
    }

    /**
     * Looks up the single fpm_report whose system, template, reporting period and reporting org
     * all match, then loads it with the parts the consumer asks for; no match gives an empty list.
     */
    public List<Report> loadReport(Long systemId, Long templateId, Long reportPeriodId, Long reportOrgId,
                                   Consumer<ReportNeedPropDTO> consumer) {
        QFilter qFilter = new QFilter("bodysys", "=", systemId);
        qFilter.and("templatebak", "=", templateId);
        qFilter.and("reportperiod", "=", reportPeriodId);
        qFilter.and("reportorg", "=", reportOrgId);
        DynamicObject report = TmcDataServiceHelper.loadSingle("fpm_report", "id", new QFilter[] {qFilter});
        if (report == null) {
            return Collections.emptyList();
        }
        Set<Long> reportIds = new HashSet<>(1);
        reportIds.add(report.getLong("id"));
        return getReport(reportIds, consumer);
    }

    /**
     * 获取报表数据
     */
    private List<Report> getReport(Set<Long> reportIds, Consumer<ReportNeedPropDTO> consumer) {
        // The consumer sets which parts the repository loads, such as template or member lists; a
        // null consumer loads with the DTO's defaults.
        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        if (EmptyUtil.isNoEmpty(consumer)) {
            consumer.accept(reportNeedPropDTO);
        }
        return reportRep.loadSimpleReport(reportIds, reportNeedPropDTO);
    }


    /**
     *
     * @param report 报表实体
     */
    @Override
    public FpmOperateResult<Boolean> saveReportData(Report report) {
        // The order matters: new rows get ids first, because the entry service and the save result
        // key rows by id. The head record is then loaded fresh, and head, data, remark and
        // source-id entries are all written onto that one record before it is saved. The trace
        // span is closed by try-with-resources even when a step throws.
        try (IFpmTraceSpan span = FpmTracer.get().createSpan(ReportDataSaveService.class.getSimpleName())) {
            span.addTag("Get Report");
            List<ReportData> reportDataList = report.getReportDataList();

            span.addTag("Set id");
            setIdIfNeed(reportDataList);
            span.addTag("load dbData");


            DynamicObject reportPO = TmcDataServiceHelper.loadSingle(report.getId(),"fpm_report");

            span.addTag("Handling differences");
            reportEntrySaveService.updateReportHead(report, reportPO);
            DataSaveResult dataSaveResult = reportEntrySaveService.saveOrUpdateReportData(reportDataList, reportPO);
            reportEntrySaveService.saveOrUpdateRemarkEntry(reportDataList, dataSaveResult, reportPO);
            reportEntrySaveService.saveOrUpdateSourceIdEntry(reportDataList, dataSaveResult, reportPO);

            //维护单据间关联关系
            ArrayList<Long> sourceDataId = new ArrayList<>(dataSaveResult.getSourceIdAndIdMap().keySet());
            iInOutCollectSaveService.saveOrUpdateReportRelation(sourceDataId,dataSaveResult);

            // Only this save writes the head and its entries; the calls above change the loaded
            // record in memory.
            reportRep.save(reportPO);
            return FpmOperateResult.success(true);
        }
    }

    /**
     *
     * @param report 报表实体
     */
    @Override
    public void updateReport(Report report) {
        // Saves the rows by id first, then refreshes the head and the remark and source-id entries
        // of the report's stored record.
        try (IFpmTraceSpan span = FpmTracer.get().createSpan(ReportDataSaveService.class.getSimpleName())) {
            span.addTag("Get Report");
            List<ReportData> reportDataList = report.getReportDataList();

            span.addTag("Set id");
            setIdIfNeed(reportDataList);
            // Unlike saveReportData(Report), the data rows go through the id-based insert/update
            // path, so the remark and source-id entries get an empty result. They are written
            // before the head is loaded, so saving the head keeps the inserted rows.
            this.saveReportData(reportDataList,report.getSystemId());
            span.addTag("load dbData");


            DynamicObject reportPO = TmcDataServiceHelper.loadSingle(report.getId(),"fpm_report");

            span.addTag("Handling differences");
            reportEntrySaveService.updateReportHead(report, reportPO);
            reportEntrySaveService.saveOrUpdateRemarkEntry(reportDataList, new DataSaveResult(), reportPO);
            reportEntrySaveService.saveOrUpdateSourceIdEntry(reportDataList, new DataSaveResult(), reportPO);

            reportRep.save(reportPO);
        }
    }

    @Override
    public void batchUpdateReport(List<Report> report) {
        // Each report is updated separately, each with its own head load and save.
        report.forEach(this::updateReport);
    }

    /**
     * Splits the rows into updates and inserts: rows whose id already exists in the store are
     * updated and removed from the caller's list, which must therefore be mutable. The rest are
     * inserted, with new ids only for rows that had none. For example, of five rows, two without
     * ids, two stored and one with an unknown id, two are updated and three inserted with two
     * generated ids.
     */
    @Override
    public void saveReportData(List<ReportData> reportDataList, Long systemId) {
        if(EmptyUtil.isEmpty(reportDataList)){
            return;
        }
        int count = 0;
        Set<Long> reportDataIds = new HashSet<>(reportDataList.size()/2);
        for(ReportData reportData : reportDataList){
            // Rows without an id are counted here so the exact number of new ids can be generated
            // later.
            if(EmptyUtil.isEmpty(reportData.getId())){
                count += 1;
                continue;
            }
            reportDataIds.add(reportData.getId());
        }
        if(EmptyUtil.isNoEmpty(reportDataIds)){
            //查询已存在的报表数据
            List<ReportData> existsReportDataList = reportDataQueryService.queryReportData(t -> t.setIdList(new ArrayList<>(reportDataIds)));
            if(EmptyUtil.isNoEmpty(existsReportDataList)){
                Set<Long> existsReportDataIds = existsReportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
                //更新的数据
                List<ReportData> updateReportDataList = reportDataList.stream().filter(rd -> existsReportDataIds.contains(rd.getId())).collect(Collectors.toList());
                reportEntrySaveService.updateReportData(updateReportDataList, systemId);
                // The updated rows are taken out of the caller's list, so what remains is exactly
                // the set to insert.
                reportDataList.removeAll(updateReportDataList);
            }
        }

        //新增的数据
        if(EmptyUtil.isEmpty(reportDataList)){
            return;
        }
        //批量生成报表数据id
        Deque<Long> batchGenerateIds = CommonUtils.batchGenerateIds(count);
        for(ReportData reportData : reportDataList){
            if(EmptyUtil.isEmpty(reportData.getId())){
                reportData.setId(batchGenerateIds.poll());
            }
        }
        reportEntrySaveService.saveReportData(reportDataList, systemId);
    }

    @Override
    public FpmOperateResult<Boolean> batchSaveReportData(List<Report> reportList) {
        try (IFpmTraceSpan span = FpmTracer.get().createSpan(ReportDataSaveService.class.getSimpleName())) {

            List<DynamicObject> reportPOList = new ArrayList<>();
            span.addTag("load dbData");

            Set<Long> reportIdList = reportList.stream().map(Report::getId).collect(Collectors.toSet());
            DynamicObject[] reportPOArray = TmcDataServiceHelper.load(reportIdList.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("fpm_report"));
            // Head records are mapped by primary key; the ids come from a set, so each key is
            // unique.
            Map<Long, DynamicObject> reportPOMapById = Arrays.stream(reportPOArray)
                    .collect(Collectors.toMap(k -> (Long) k.getPkValue(), Function.identity()));

            reportList.forEach(report -> {
                span.addTag("Get Report");
                List<ReportData> reportDataList = report.getReportDataList();

                span.addTag("Set id");
                setIdIfNeed(reportDataList);

                // Each report's head is taken from the map loaded above instead of a new query per
                // report.
                DynamicObject reportPO = reportPOMapById.get(report.getId());

                span.addTag("Handling differences");
                reportEntrySaveService.updateReportHead(report, reportPO);
                DataSaveResult dataSaveResult = reportEntrySaveService.saveOrUpdateReportData(reportDataList, reportPO);
                reportEntrySaveService.saveOrUpdateRemarkEntry(reportDataList, dataSaveResult, reportPO);
                reportEntrySaveService.saveOrUpdateSourceIdEntry(reportDataList, dataSaveResult, reportPO);
                reportPOList.add(reportPO);
            });

            // All changed heads are saved together once every report has been applied.
            SaveServiceHelper.save(reportPOList.toArray(new DynamicObject[0]));
            return FpmOperateResult.success(true);
        }
    }

    /**
     * Rows with a null id get ids from a single DB.genGlobalLongIds call for the exact count and
     * are marked dirty; rows that already have an id are left as they are. For example, three rows
     * with null ids trigger one call for three ids, used in list order.
     */
    private void setIdIfNeed(List<ReportData> reportDataList) {
        List<ReportData> nullIdList = reportDataList.stream().filter(item -> item.getId() == null)
                .collect(Collectors.toList());
        int count = nullIdList.size();
        Deque<Long> idQueue = new LinkedList<>();
        if (count > 0) {
            long[] idArr = DB.genGlobalLongIds(count);
            for (long id : idArr) {
                idQueue.offer(id);
            }
        }
        for (ReportData reportData : nullIdList) {
            reportData.setId(idQueue.poll());
            reportData.setDirty(true);
        }
    }

    /**
     * Batch write in stages: the validator runs first, then the transfer strategy builds the
     * report and fund plan system, and each stage's failure result is returned unchanged. After
     * that, save and upward summing run inside one TX.required handle. Success returns an empty
     * success response.
     */
    @Override
    public FpmResponse<Void> batchSaveReportData(ReportDataBatchSaveParam saveParam) {
        try (IFpmTraceSpan span = FpmTracer.get().createSpan(ReportDataSaveService.class.getSimpleName())) {
            //参数校验
            span.addTag("param validate");
            ReportDataBatchSaveParamValidator validator = new ReportDataBatchSaveParamValidator();
            validator.process(saveParam);
            if (!validator.getResult().isSuccess()) {
                return validator.getResult();
            }

            span.addTag("param transfer and save db");
            //执行处理策略
            ReportDataBatchSaveParamTransferStrategy transferStrategy = new ReportDataBatchSaveParamTransferStrategy();
            transferStrategy.process(saveParam);
            if (!transferStrategy.getResult().isSuccess()) {
                return transferStrategy.getResult();
            }
            Report report = transferStrategy.getReport();
            FundPlanSystem fundPlanSystem = transferStrategy.getFundPlanSystem();

            span.addTag("data write");
            // Gathers the distinct template metric types named in any batch row, so upward summing
            // covers only those metrics.
            Set<TemplateMetricType> templateMetricTypeSet = saveParam.getBatchSaveData().stream().map(data ->
                            data.getMetricMembers()).flatMap(Collection::stream).map(
                    member -> member.getTemplateMetricType()).collect(Collectors.toSet());
            // Picks the system's metric members whose template metric type appears in the batch.
            List<MetricMember> metricMembers = fundPlanSystem.getMainDimensionByDimType(DimensionType.METRIC).getAllDimMemberList()
                    .stream().map(member -> (MetricMember) member).filter(metricMember -> templateMetricTypeSet.contains(metricMember.getTemplateMetricType())).collect(Collectors.toList());
            try (TXHandle tx = TX.required()) {
                try {
                    saveReport4BatchSaveReportData(report, fundPlanSystem);
                    span.addTag("report upper sum");
                    //报表往上汇总
                    ReportDataBatchUpperSumService planingReportUpperSumDealService = new ReportDataBatchUpperSumService(report, fundPlanSystem, metricMembers);
                    planingReportUpperSumDealService.upperSum();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    // Any failure in the save or in the upward summing rolls back the whole
                    // transaction, and the caller gets the error.
                    tx.markRollback();
                    return FpmResponse.error(FpmErrorCodeEnum.BUSINESS_ERROR.getCode(), e.getMessage());
                }
            }
            return FpmResponse.success(null);
        }
    }

    /**
     * Calculates formulas and rebuilds summary rows before checking amounts, so the check sees
     * final values; only then is the report saved and synced. A failed save is turned into a
     * KDBizException, letting the caller's catch roll the transaction back.
     */
    private void saveReport4BatchSaveReportData(Report report, FundPlanSystem system) {

        //2-计算公式并重建
        reportService.calculateReport(report, system);
        // 重新计算汇总数据并重建
        reportService.reBuildReportData(report,system);

        //3-校验数据
        ReportHelper.checkReportDataAmt(report);

        //4-保存报表数据
        FpmOperateResult<Boolean> saveResult = saveReportData(report);
        if (!saveResult.isSuccess()) {
            throw new KDBizException(String.join(",", saveResult.getMessageList()));
        }

        //5同步数据
        ((SyncShrekReportDataServiceImpl)reportEntrySaveService).syncReport(report.getId());

    }

    private static void setSyncLog(Long systemId, Set<Long> ids, List<ShrekSyncLog> logList, SyncLogType logType) {
        for (Long id : ids) {
            ShrekSyncLog log = new ShrekSyncLog();
            log.setSystemId(systemId);
            log.setEntityId(id);
            log.setEntityName("fpm_report");
            log.setLogType(logType);
            log.setSyncStatus(ShrekSyncStatus.WAIT_SYNC);
            logList.add(log);
        }
    }

}
