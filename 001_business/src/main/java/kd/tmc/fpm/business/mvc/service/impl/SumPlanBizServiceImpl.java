/*
 * Drives a sum plan's life cycle: loading it with its sum reports, changing bill and plan status,
 * and rolling reported lower-level plans into the sum organization's main report. The sum plan
 * parameter config links organizations. getUpperSumOrg finds the parent flagged as a sum audit
 * node, and getDirectSubOrgIds walks down to the next such node. Audit pushes this plan's main
 * report into the upper sum report inside one transaction, and unaudit pulls it back.
 * sumSubReportsTo pulls sub reports in, saves, then recalculates. The class also builds inner
 * cancellation records, turns them into offset amounts, and assembles analysis reports from
 * reported data.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.ReportDataSaveService;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelDetail;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRule;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRuleParam;
import kd.tmc.fpm.business.domain.model.sumplan.InnerRuleSubjectConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.domain.service.impl.SumPlanService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mq.TMCMQPublisher;
import kd.tmc.fpm.business.mq.TMCMQSendDTO;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;

/**
 * 汇总计划业务服务：加载、保存、提交、审核汇总计划，把下级计划汇总到汇总编制表
 */
public class SumPlanBizServiceImpl implements ISumPlanBizService {

    private static final Log logger = LogFactory.getLog(SumPlanBizServiceImpl.class);

    /**
     * Repositories and domain services are plain instances created for each service object and
     * shared by all its methods; reportBizService is instead created on first use by
     * getReportBizService.
     */
    private ISumPlanRepository sumPlanRepository = new SumPlanRepository();

    private IReportRepository reportRepository = new ReportRepository();

    private ISumPlanService sumPlanService = new SumPlanService();

    /**
     * Query and save services work on data rows directly, while the report repository loads whole
     * reports.
     */
    private IReportDataQueryService reportDataQueryService = new ReportDataQueryService();

    private IReportDataSaveService reportDataSaveService = new ReportDataSaveService();

    /**
     * 汇总表的汇总结果入库（与编制审核时的汇总入库一致）
     */
    private ReportBizService reportBizService;

    @Override
    public SumPlanRecord load(Long sumPlanId) {
        // Returns the repository result directly, with no null check and no reports attached; the
        // overload below and loadWithReport add both.
        return sumPlanRepository.loadSumPlanRecord(sumPlanId);
    }

    /**
     * 加载汇总计划及其汇总编制表，并按抬头（核定金额、抵消前后数据）转换汇总表数据
     */
    @Override
    public FpmOperateResult<SumPlanRecord> load(Long sumPlanId, FundPlanSystem fundPlanSystem, SumPlanHeader sumPlanHeader) {
        SumPlanRecord sumPlanRecord = sumPlanRepository.loadSumPlanRecord(sumPlanId);
        if (Objects.isNull(sumPlanRecord)) {
            return FpmOperateResult.error(ResManager.loadKDString("汇总计划不存在或已被删除。", "SumPlanBizServiceImpl_0", "tmc-fpm-business"));
        }
        // Fills the record's report list with the main table first, and narrows metric scopes when
        // the header names metric members.
        getSumPlanReports(sumPlanId, sumPlanRecord, sumPlanHeader);
        if (EmptyUtil.isEmpty(sumPlanRecord.getSumPlanReportList())) {
            return FpmOperateResult.error(String.format(ResManager.loadKDString("汇总计划【%1$s】没有对应的汇总编制表。", "SumPlanBizServiceImpl_1", "tmc-fpm-business"),
                    sumPlanRecord.getNumber()));
        }
        // The sum organization member is looked up once and passed to every transfer below.
        DimMember sumOrgMember = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG).getDimMemberById(sumPlanRecord.getOrgId());

        // 查看抵消后数据
        List<InnerCancelRecord> innerCancelRecordList = null;
        // Cancellation records are read only when the header asks for after-cancellation data, and
        // approved amounts only when isShowApprovedAmt is true. With a null header both stay null
        // and transfer gets neither.
        if (Objects.nonNull(sumPlanHeader) && sumPlanHeader.getDataStatus() == SumPlanHeader.DATA_STATUS_INNER_CANCEL_AFTER) {
            innerCancelRecordList = sumPlanRepository.loadInCRecordBySumId(sumPlanId);
        }
        // 展现核定金额
        ApprovedAmountRecord approvedAmountRecord = null;
        if (Objects.nonNull(sumPlanHeader) && Boolean.TRUE.equals(sumPlanHeader.isShowApprovedAmt())) {
            approvedAmountRecord = sumPlanRepository.loadApprovedAmtBySumId(sumPlanId);
        }
        // Loads, once for all reports, the lower-level data rows those records point to; the list
        // is empty when neither record kind was loaded.
        List<ReportData> relationDataList = loadRelationDataList(innerCancelRecordList, approvedAmountRecord);

        for (SumPlanReport sumPlanReport : sumPlanRecord.getSumPlanReportList()) {
            // Each report gets its own copy of the currency rate map, so entries changed by one
            // transfer do not carry into the next.
            SumPlanInfo sumPlanInfo = SumPlanInfo.builder()
                    .sumOrgMember(sumOrgMember)
                    .report(sumPlanReport)
                    .system(fundPlanSystem)
                    .approvedAmountRecord(approvedAmountRecord)
                    .innerCancelRecordList(innerCancelRecordList)
                    .sumPlanHeader(sumPlanHeader)
                    .relationDataList(relationDataList)
                    .currencyRateMap(sumPlanRecord.getCurrencyRateMap() == null ? null : new HashMap<>(sumPlanRecord.getCurrencyRateMap()))
                    .build();
            // The first failing transfer ends the loop with its messages; reports already
            // transferred are not undone.
            FpmOperateResult<Void> transferResult = sumPlanService.transfer(sumPlanInfo, null);
            if (!transferResult.isSuccess()) {
                return FpmOperateResult.error(transferResult.getMessageList());
            }
        }
        return FpmOperateResult.success(sumPlanRecord);
    }

    @Override
    public FpmOperateResult<SumPlanRecord> loadWithReport(Long sumPlanId) {
        SumPlanRecord sumPlanRecord = sumPlanRepository.loadSumPlanRecord(sumPlanId);
        if (Objects.isNull(sumPlanRecord)) {
            return FpmOperateResult.error(ResManager.loadKDString("汇总计划不存在或已被删除。", "SumPlanBizServiceImpl_0", "tmc-fpm-business"));
        }
        // A null header leaves metric scopes untouched.
        getSumPlanReports(sumPlanId, sumPlanRecord, null);
        if (EmptyUtil.isEmpty(sumPlanRecord.getSumPlanReportList())) {
            return FpmOperateResult.error(String.format(ResManager.loadKDString("汇总计划【%1$s】没有对应的汇总编制表。", "SumPlanBizServiceImpl_1", "tmc-fpm-business"),
                    sumPlanRecord.getNumber()));
        }
        return FpmOperateResult.success(sumPlanRecord);
    }

    @Override
    public FpmOperateResult<Void> save(SumPlanRecord sumPlanRecord) {
        // An empty id from the repository counts as a failed save. On success the id is written
        // back onto the passed record for callers to use.
        Long id = sumPlanRepository.save(sumPlanRecord);
        if (EmptyUtil.isEmpty(id)) {
            return FpmOperateResult.error(String.format(ResManager.loadKDString("汇总计划【%1$s】保存失败。", "SumPlanBizServiceImpl_2", "tmc-fpm-business"),
                    sumPlanRecord.getNumber()));
        }
        sumPlanRecord.setId(id);
        return FpmOperateResult.success();
    }

    /**
     * 提交：汇总编制表须为暂存状态，提交后汇总编制表为已提交
     */
    @Override
    public FpmOperateResult<Void> submit(Long sumPlanId) {
        // Moves from SAVE process status to COMMITTED bill status; unSubmit reverses this from
        // SUBMIT to STAGE.
        return changeBillStatus(sumPlanId, ReportProcessStatus.SAVE, BillStatus.COMMITTED,
                ResManager.loadKDString("汇总编制表【%1$s】不是暂存状态，不能提交。", "SumPlanBizServiceImpl_3", "tmc-fpm-business"));
    }

    /**
     * 撤销提交：汇总编制表须为已提交状态，撤销后回到暂存
     */
    @Override
    public FpmOperateResult<Void> unSubmit(Long sumPlanId) {
        return changeBillStatus(sumPlanId, ReportProcessStatus.SUBMIT, BillStatus.STAGE,
                ResManager.loadKDString("汇总编制表【%1$s】不是已提交状态，不能撤销提交。", "SumPlanBizServiceImpl_4", "tmc-fpm-business"));
    }

    /**
     * 汇总编制表都处于 requiredStatus 时，把单据状态改为 billStatus；否则返回 errorFormat 所说的错误
     */
    private FpmOperateResult<Void> changeBillStatus(Long sumPlanId, ReportProcessStatus requiredStatus, BillStatus billStatus, String errorFormat) {
        // The sum plan must exist and have at least one sum report; otherwise loadWithReport's
        // error is passed on.
        FpmOperateResult<SumPlanRecord> loadResult = loadWithReport(sumPlanId);
        if (!loadResult.isSuccess()) {
            return FpmOperateResult.error(loadResult.getMessageList());
        }
        List<SumPlanReport> sumPlanReportList = loadResult.getData().getSumPlanReportList();
        // Every report is checked before any is updated, so the change is all or nothing. Example:
        // with two reports where the second is already submitted, submit returns an error naming
        // the second and neither row changes.
        for (SumPlanReport sumPlanReport : sumPlanReportList) {
            if (sumPlanReport.getProcessStatus() != requiredStatus) {
                return FpmOperateResult.error(String.format(errorFormat, sumPlanReport.getName()));
            }
        }
        // Only the fbillstatus column is written; the in-memory process status is not changed
        // here.
        updateBillStatus(sumPlanReportList, billStatus);
        return FpmOperateResult.success();
    }

    /**
     * 审核：有上级汇总节点时，把本汇总计划的主表汇总到上级汇总编制表，计划状态为上报中；
     * 没有上级汇总节点时直接生效
     */
    @Override
    public FpmOperateResult<Void> audit(Long sumPlanId, FundPlanSystem fundPlanSystem) {
        FpmOperateResult<SumPlanRecord> loadResult = loadWithReport(sumPlanId);
        if (!loadResult.isSuccess()) {
            return FpmOperateResult.error(loadResult.getMessageList());
        }
        SumPlanRecord sumPlanRecord = loadResult.getData();
        List<SumPlanReport> sumPlanReportList = sumPlanRecord.getSumPlanReportList();
        // When the sum organization is missing from the system's org dimension there is no upper
        // node, and the plan is treated as top level.
        OrgMember sumOrg = (OrgMember) fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG).getDimMemberById(sumPlanRecord.getOrgId());
        OrgMember upperSumOrg = sumOrg == null ? null : getUpperSumOrg(sumOrg, fundPlanSystem.getId(), sumPlanRecord.getReportPeriodTypeId());
        // Example: a plan whose organization has an upper sum audit node ends in REPORTING and is
        // summed upward. One without ends in ENABLE, which also sets the effect flag to "1" in
        // updateStatus.
        ReportStatus finalStatus = upperSumOrg == null ? ReportStatus.ENABLE : ReportStatus.REPORTING;

        // Status updates and the upward sum share one transaction, so markRollback after a failed
        // sum or any exception also undoes the status change.
        try (TXHandle tx = TX.required()) {
            try {
                // 先审核（核定金额=计划金额），再把核定金额汇总到上级
                updateStatus(sumPlanRecord, sumPlanReportList, finalStatus, true);
                if (upperSumOrg != null) {
                    // sumToUpper looks up the upper sum report for this plan's report period.
                    FpmOperateResult<Void> sumResult = sumToUpper(sumPlanReportList, upperSumOrg, sumPlanRecord.getReportPeriodId(), fundPlanSystem, true);
                    if (!sumResult.isSuccess()) {
                        tx.markRollback();
                        return sumResult;
                    }
                }
            } catch (Exception e) {
                logger.error("汇总计划审核异常", e);
                tx.markRollback();
                return FpmOperateResult.error(e.getMessage());
            }
        }
        return FpmOperateResult.success();
    }

    /**
     * 反审核：已生效的汇总计划回到未生效；上报中的汇总计划撤回已汇总到上级汇总编制表的数据
     */
    @Override
    public FpmOperateResult<Void> unAudit(Long sumPlanId, FundPlanSystem fundPlanSystem) {
        FpmOperateResult<SumPlanRecord> loadResult = loadWithReport(sumPlanId);
        if (!loadResult.isSuccess()) {
            return FpmOperateResult.error(loadResult.getMessageList());
        }
        SumPlanRecord sumPlanRecord = loadResult.getData();
        List<SumPlanReport> sumPlanReportList = sumPlanRecord.getSumPlanReportList();
        // 已被上级汇总计划审核的不能反审核
        OrgMember sumOrg = (OrgMember) fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG).getDimMemberById(sumPlanRecord.getOrgId());
        OrgMember upperSumOrg = sumOrg == null ? null : getUpperSumOrg(sumOrg, fundPlanSystem.getId(), sumPlanRecord.getReportPeriodTypeId());
        if (upperSumOrg != null) {
            // These are the upper sum reports of the same period. Any one not in SAVE process
            // status blocks unaudit, and its name goes into the message.
            List<Report> upperReportList = loadSumPlanReportOfOrg(upperSumOrg.getId(), sumPlanRecord.getReportPeriodId());
            Optional<Report> processed = upperReportList.stream()
                    .filter(item -> item.getProcessStatus() != ReportProcessStatus.SAVE)
                    .findFirst();
            if (processed.isPresent()) {
                return FpmOperateResult.error(String.format(ResManager.loadKDString("上级汇总编制表【%1$s】已提交或已审核，请先撤销上级汇总后再反审核。", "SumPlanBizServiceImpl_5", "tmc-fpm-business"),
                        processed.get().getName()));
            }
        }
        // 已有执行数据的不能反审核
        for (SumPlanReport sumPlanReport : sumPlanReportList) {
            // Every report is checked before the transaction starts, so a refusal leaves nothing
            // half done.
            FpmOperateResult checkResult = getReportService().checkReport(sumPlanReport, fundPlanSystem, "unaudit");
            if (!checkResult.isSuccess()) {
                return FpmOperateResult.error(checkResult.getMessageList());
            }
        }
        try (TXHandle tx = TX.required()) {
            try {
                // The upward share is withdrawn before status drops to DISABLE and process status
                // to SAVE, both inside the same transaction.
                if (upperSumOrg != null) {
                    FpmOperateResult<Void> cancelResult = sumToUpper(sumPlanReportList, upperSumOrg, sumPlanRecord.getReportPeriodId(), fundPlanSystem, false);
                    if (!cancelResult.isSuccess()) {
                        tx.markRollback();
                        return cancelResult;
                    }
                }
                updateStatus(sumPlanRecord, sumPlanReportList, ReportStatus.DISABLE, false);
            } catch (Exception e) {
                logger.error("汇总计划反审核异常", e);
                tx.markRollback();
                return FpmOperateResult.error(e.getMessage());
            }
        }
        return FpmOperateResult.success();
    }

    /**
     * 内部抵消：按适用的抵消规则，对汇总组织下级之间的流入、流出科目金额进行抵消，生成内部抵消记录，
     * 再通知生成汇总组织的抵销金额
     */
    @Override
    @Deprecated
    public FpmOperateResult<SumPlanRecord> innerCancelAmt(Long sumPlanId) {
        SumPlanRecord sumPlanRecord = sumPlanRepository.loadSumPlanRecord(sumPlanId);
        if (Objects.isNull(sumPlanRecord)) {
            return FpmOperateResult.error(ResManager.loadKDString("汇总计划不存在或已被删除。", "SumPlanBizServiceImpl_0", "tmc-fpm-business"));
        }
        // 未设置内部抵消的汇总计划不抵消
        if (!sumPlanRecord.isInnerCancel()) {
            // A plan not set for inner cancellation returns unchanged, and its existing
            // cancellation records are kept.
            return FpmOperateResult.success(sumPlanRecord);
        }
        InnerCancelRuleParam ruleParam = new InnerCancelRuleParam();
        ruleParam.setSystemId(sumPlanRecord.getSystemId());
        ruleParam.setOrgIdList(Collections.singletonList(sumPlanRecord.getOrgId()));
        ruleParam.setReportTypeIdList(Collections.singletonList(sumPlanRecord.getReportPeriodTypeId()));
        // Only rules for this system, this sum organization and this report period type are
        // loaded, with disabled rules filtered out.
        ruleParam.setFilterDisabled(true);
        List<InnerCancelRule> ruleList = sumPlanRepository.loadInCancelRule(ruleParam);

        // Existing records of the plan are deleted before the rules are checked, so when no rule
        // applies the plan ends with no cancellation records.
        sumPlanRepository.deleteInnerCancleRecordBySumPlanId(sumPlanId);
        if (EmptyUtil.isEmpty(ruleList)) {
            return FpmOperateResult.success(sumPlanRecord);
        }

        // Sub data is loaded once, and every rule and subject config matches against the same
        // list.
        List<ReportData> subReportDataList = loadSubOrgReportData(sumPlanRecord);
        List<InnerCancelRecord> recordList = new ArrayList<>(ruleList.size());
        for (InnerCancelRule rule : ruleList) {
            if (EmptyUtil.isEmpty(rule.getSubjectConfigList())) {
                continue;
            }
            for (InnerRuleSubjectConfig subjectConfig : rule.getSubjectConfigList()) {
                // Each subject config gives at most one record; a null result means nothing could
                // be cancelled for that config.
                InnerCancelRecord record = buildInnerCancelRecord(sumPlanRecord, rule, subjectConfig, subReportDataList);
                if (record != null) {
                    recordList.add(record);
                }
            }
        }
        // Records are saved and the offset message is sent only when at least one record was
        // built.
        if (EmptyUtil.isNoEmpty(recordList)) {
            sumPlanRepository.batchSaveInnerCancleRecord(recordList);
            // 异步生成汇总组织的抵销金额
            TMCMQPublisher tmcmqPublisher = new TMCMQPublisher();
            TMCMQSendDTO tmcmqSendDTO = new TMCMQSendDTO();
            tmcmqSendDTO.setAppId("fpm");
            tmcmqSendDTO.setBusinessType(MQBusinessTypeEnum.SUM_OFFSETAMT);
            // The sum plan id is the whole message content.
            tmcmqSendDTO.setMsgContent(sumPlanId);
            tmcmqSendDTO.setTopicName("fpm.sum_offsetamt");
            tmcmqPublisher.sendMsg(tmcmqSendDTO);
        }
        return FpmOperateResult.success(sumPlanRecord);
    }

    /**
     * 汇总计划的汇总编制表：主表在前，子表在后
     */
    @Override
    public void getSumPlanReports(Long sumPlanId, SumPlanRecord sumPlanRecord, SumPlanHeader header) {
        if (Objects.isNull(sumPlanRecord)) {
            return;
        }
        // The original report id list takes priority over the current sum report id list. When
        // both are empty, reports are looked up by the plan's organization and period.
        List<Long> reportIdList = EmptyUtil.isNoEmpty(sumPlanRecord.getOriginalReportIdList())
                ? sumPlanRecord.getOriginalReportIdList() : sumPlanRecord.getSumPlanReportIdList();
        List<Report> reportList;
        if (EmptyUtil.isNoEmpty(reportIdList)) {
            reportList = reportRepository.loadReport(new HashSet<>(reportIdList));
        } else {
            reportList = loadSumPlanReportOfOrg(sumPlanRecord.getOrgId(), sumPlanRecord.getReportPeriodId());
        }
        // Reports that are not sum reports are dropped. Sorting on the negated main-table flag
        // puts the main table first, since false orders before true.
        List<SumPlanReport> sumPlanReportList = reportList.stream()
                .filter(SumPlanReport.class::isInstance)
                .map(SumPlanReport.class::cast)
                .sorted(Comparator.comparing((SumPlanReport report) -> !report.getTemplate().isMainTable()))
                .collect(Collectors.toList());
        // Narrowing changes the loaded templates' metric dimension scope, with a fresh copy of the
        // id list for each.
        if (Objects.nonNull(header) && EmptyUtil.isNoEmpty(header.getMetricMemberIds())) {
            sumPlanReportList.stream()
                    .map(Report::getTemplate)
                    .map(ReportTemplate::getMetricTplDim)
                    .filter(Objects::nonNull)
                    .forEach(metricTplDim -> metricTplDim.setMemberScope(new ArrayList<>(header.getMetricMemberIds())));
        }
        // The id list is rebuilt from the reports actually found. mainReportId is set only when a
        // main table exists; otherwise it keeps its earlier value.
        sumPlanRecord.setSumPlanReportList(sumPlanReportList);
        sumPlanRecord.setSumPlanReportIdList(sumPlanReportList.stream().map(Report::getId).collect(Collectors.toList()));
        sumPlanReportList.stream().filter(item -> item.getTemplate().isMainTable()).findFirst()
                .ifPresent(main -> sumPlanRecord.setMainReportId(main.getId()));
    }

    /**
     * 全量汇总：把下级已上报（上报中、已生效）的计划汇总到汇总编制表，再按公式重算
     */
    @Override
    public FpmOperateResult<Void> sumReportSumAllData(Long sumPlanId) {
        FpmOperateResult<SumPlanRecord> loadResult = loadWithReport(sumPlanId);
        if (!loadResult.isSuccess()) {
            return FpmOperateResult.error(loadResult.getMessageList());
        }
        SumPlanRecord sumPlanRecord = loadResult.getData();
        // The system is loaded by the plan's system id, not passed in.
        FundPlanSystem system = FpmServiceFactory.getBizService(IDimensionRepository.class)
                .loadSystem(sumPlanRecord.getSystemId());
        Optional<SumPlanReport> mainSumReport = sumPlanRecord.getSumPlanReportList().stream()
                .filter(item -> item.getTemplate().isMainTable()).findFirst();
        // Without a main table there is nothing to sum into, and success is returned.
        if (!mainSumReport.isPresent()) {
            return FpmOperateResult.success();
        }
        return sumSubReportsTo(mainSumReport.get(), sumPlanRecord.getOrgId(), sumPlanRecord.getReportPeriodId(),
                sumPlanRecord.getReportPeriodTypeId(), system);
    }

    @Override
    public SumPlanRecordCount countSumPlan(Long sumPlanId) {
        return sumPlanRepository.countSumPlan(sumPlanId);
    }

    /**
     * 重新汇总：清空上级汇总编制表的金额及汇总记录，再把下级已上报的计划重新汇总进去
     */
    @Override
    public FpmOperateResult<Void> reSumDataToAllParent(List<Report> parentReportList) {
        if (EmptyUtil.isEmpty(parentReportList)) {
            return FpmOperateResult.success();
        }
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(2);
        for (Report parentReport : parentReportList) {
            // Only main tables of sum plans are summed again; other reports are skipped without
            // error.
            if (!(parentReport instanceof SumPlanReport) || !parentReport.getTemplate().isMainTable()) {
                continue;
            }
            SumPlanReport sumPlanReport = (SumPlanReport) parentReport;
            // Systems are cached by id, so several parents in one system load it once.
            FundPlanSystem system = systemMap.computeIfAbsent(sumPlanReport.getSystemId(),
                    id -> FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(id));
            // In memory, amounts are cleared and earlier sum records are marked CANCEL before
            // sumSubReportsTo sums the sub reports into this object.
            if (EmptyUtil.isNoEmpty(sumPlanReport.getReportDataList())) {
                sumPlanReport.getReportDataList().forEach(ReportData::clearAmt);
            }
            if (EmptyUtil.isNoEmpty(sumPlanReport.getSunReportSumRecordList())) {
                sumPlanReport.getSunReportSumRecordList().forEach(item -> item.setSumStatus(SunReportSumStatus.CANCEL));
            }
            // Organization and period come from the report's first company member and first period
            // member.
            Long orgId = sumPlanReport.getCompanyMemberList().get(0).getId();
            Long periodId = sumPlanReport.getPeriodMemberList().get(0).getId();
            FpmOperateResult<Void> result = sumSubReportsTo(sumPlanReport, orgId, periodId,
                    sumPlanReport.getReportPeriodType().getReportPeriodId(), system);
            // The first failing parent stops the loop; parents handled before it were already
            // saved by sumSubReportsTo.
            if (!result.isSuccess()) {
                return result;
            }
        }
        return FpmOperateResult.success();
    }

    /**
     * 生成汇总组织的抵销金额：把内部抵消记录的抵消金额按维度（组织替换为汇总组织）写入汇总编制表的抵销金额
     */
    @Override
    public FpmOperateResult<Void> genSumOrgOffsetAmt(Long sumPlanId) {
        FpmOperateResult<SumPlanRecord> loadResult = loadWithReport(sumPlanId);
        if (!loadResult.isSuccess()) {
            return FpmOperateResult.error(loadResult.getMessageList());
        }
        SumPlanRecord sumPlanRecord = loadResult.getData();
        List<InnerCancelRecord> innerCancelRecordList = sumPlanRepository.loadInCRecordBySumId(sumPlanId);
        // Cancellation amounts are added up per lower-level data id, and a null amount counts as
        // zero. Example: details (11, 30), (11, 20) and (12, null) give {11: 50, 12: 0}.
        Map<Long, BigDecimal> cancelAmtMap = innerCancelRecordList.stream()
                .map(InnerCancelRecord::getCancelDetailList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(detail -> Objects.nonNull(detail.getReportDataId()))
                .collect(Collectors.toMap(InnerCancelDetail::getReportDataId,
                        detail -> detail.getCancelAmt() == null ? BigDecimal.ZERO : detail.getCancelAmt(), BigDecimal::add));
        Optional<SumPlanReport> mainSumReportOpt = sumPlanRecord.getSumPlanReportList().stream()
                .filter(item -> item.getTemplate().isMainTable()).findFirst();
        if (!mainSumReportOpt.isPresent()) {
            return FpmOperateResult.success();
        }
        SumPlanReport mainSumReport = mainSumReportOpt.get();
        List<ReportData> sumDataList = mainSumReport.getReportDataList();
        if (EmptyUtil.isEmpty(sumDataList)) {
            return FpmOperateResult.success();
        }
        // 汇总表数据的来源为下级数据，按来源数据累计抵销金额
        for (ReportData sumData : sumDataList) {
            // Each sum cell adds the amounts of its source ids. Sources [11, 12, 13] give 50 + 0 +
            // 0 = 50, and a cell whose sources have no cancellation gets zero.
            BigDecimal offsetAmt = BigDecimal.ZERO;
            List<Long> sourceIdList = sumData.getSourceIdList();
            if (EmptyUtil.isNoEmpty(sourceIdList)) {
                for (Long sourceId : sourceIdList) {
                    offsetAmt = offsetAmt.add(cancelAmtMap.getOrDefault(sourceId, BigDecimal.ZERO));
                }
            }
            // compareTo ignores scale, so 50 and 50.00 count as equal; only cells whose amount
            // changed are marked dirty for saving.
            if (sumData.getOffsetAmt().compareTo(offsetAmt) != 0) {
                sumData.setOffsetAmt(offsetAmt);
                sumData.setDirty(true);
            }
        }
        // The inner offset flag is true only when at least one cancellation detail carried a
        // report data id.
        mainSumReport.setInnerOffset(EmptyUtil.isNoEmpty(cancelAmtMap));
        FpmOperateResult<Boolean> saveResult = reportDataSaveService.saveReportData(mainSumReport);
        if (!saveResult.isSuccess()) {
            return FpmOperateResult.error(saveResult.getMessageList());
        }
        return FpmOperateResult.success();
    }

    @Override
    public FpmOperateResult<Report> loadSumPlanAnalysisReport(FundPlanSystem fundPlanSystem, ReportTemplate template, AnalysisHeader analysisHeader) {
        Report report = buildAnalysisReport(fundPlanSystem, template, analysisHeader);
        ReportDataQueryObject queryObject = buildAnalysisQueryObject(fundPlanSystem, template, analysisHeader);
        // Only main table data goes into this analysis report.
        queryObject.setMainTable(true);
        report.setReportDataList(ReportHelper.convert(reportDataQueryService.queryReportData(queryObject)));
        return FpmOperateResult.success(report);
    }

    @Override
    public FpmOperateResult<Report> loadSumPlanDetailAnalysisReport(FundPlanSystem fundPlanSystem, ReportTemplate template, AnalysisHeader analysisHeader) {
        Report report = buildAnalysisReport(fundPlanSystem, template, analysisHeader);
        ReportDataQueryObject queryObject = buildAnalysisQueryObject(fundPlanSystem, template, analysisHeader);
        queryObject.setMainTable(false);
        queryObject.setTemplateType(TemplateType.DETAIL);
        // Rows are grouped by report id, null ids first, and ordered by row and column within each
        // report.
        List<ReportData> reportDataList = ReportHelper.convert(reportDataQueryService.queryReportData(queryObject));
        // 明细数据按行、列排列
        reportDataList.sort(Comparator.comparing(ReportData::getReportId, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparingInt(ReportData::getRow).thenComparingInt(ReportData::getCol));
        report.setReportDataList(reportDataList);
        return FpmOperateResult.success(report);
    }

    // ================================================ 私有方法 ================================================

    private IReportService getReportService() {
        // Fetched from the factory on every call rather than held in a field.
        return FpmServiceFactory.getBizService(IReportService.class);
    }

    private ReportBizService getReportBizService() {
        // Created on first use and then reused by this service object.
        if (reportBizService == null) {
            reportBizService = new ReportBizService();
        }
        return reportBizService;
    }

    /**
     * 组织在期间下的汇总编制表
     */
    private List<Report> loadSumPlanReportOfOrg(Long orgId, Long periodId) {
        // Only SUMPLAN reports are returned; report plans of the same organization and period are
        // left out.
        ReportQDTO reportQDTO = new ReportQDTO();
        reportQDTO.setReportOrgId(orgId);
        reportQDTO.setReportPeriodId(periodId);
        reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
        return reportRepository.loadReport(reportQDTO);
    }

    /**
     * 上级中第一个设为汇总审核节点的组织
     */
    private OrgMember getUpperSumOrg(OrgMember org, Long systemId, Long reportTypeId) {
        SumPlanParamConfig sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(systemId, reportTypeId);
        if (sumPlanParamConfig == null || EmptyUtil.isEmpty(sumPlanParamConfig.getConfigInfoList())) {
            return null;
        }
        // When an organization appears twice, its first flag is kept. Organization ids absent from
        // the map count as not being sum audit nodes.
        Map<Long, Boolean> configInfoMap = sumPlanParamConfig.getConfigInfoList().stream()
                .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, SumPlanParamConfigInfo::isSumAuditNode, (a, b) -> a));
        // Parents are checked in the order getAllParentMember returns them, and the first flagged
        // one wins. If none is flagged there is no upper node and null is returned.
        for (DimMember parent : org.getAllParentMember()) {
            if (Boolean.TRUE.equals(configInfoMap.get(parent.getId()))) {
                return (OrgMember) parent;
            }
        }
        return null;
    }

    /**
     * 汇总组织直接汇总的下级组织：下级节点中，遇到汇总审核节点即停止向下（其下级汇总到该节点）
     */
    private Set<Long> getDirectSubOrgIds(Long sumOrgId, Long systemId, Long reportTypeId, Set<Long> sumAuditOrgIds) {
        SumPlanParamConfig sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(systemId, reportTypeId);
        Set<Long> subOrgIds = new HashSet<>(16);
        if (sumPlanParamConfig == null || EmptyUtil.isEmpty(sumPlanParamConfig.getConfigInfoList())) {
            return subOrgIds;
        }
        // The sum organization is matched only against the entries of getConfigInfoList itself,
        // not their children; no match gives an empty set.
        Optional<SumPlanParamConfigInfo> sumNode = sumPlanParamConfig.getConfigInfoList().stream()
                .filter(item -> Objects.equals(item.getOrgMemberId(), sumOrgId))
                .findFirst();
        sumNode.ifPresent(node -> collectDirectSubOrgIds(node.getChildren(), subOrgIds, sumAuditOrgIds));
        return subOrgIds;
    }

    /**
     * Depth-first walk that fills both output sets. Example: S has child A, a sum audit node with
     * child A1, and child B with child B1. subOrgIds becomes {A, B, B1} and sumAuditOrgIds becomes
     * {A}, while A1 is left to A's own sum plan.
     */
    private void collectDirectSubOrgIds(List<SumPlanParamConfigInfo> children, Set<Long> subOrgIds, Set<Long> sumAuditOrgIds) {
        if (EmptyUtil.isEmpty(children)) {
            return;
        }
        for (SumPlanParamConfigInfo child : children) {
            subOrgIds.add(child.getOrgMemberId());
            if (child.isSumAuditNode()) {
                sumAuditOrgIds.add(child.getOrgMemberId());
                continue;
            }
            collectDirectSubOrgIds(child.getChildren(), subOrgIds, sumAuditOrgIds);
        }
    }

    /**
     * 把下级已上报的主表汇总到汇总编制表，重算公式并入库
     */
    private FpmOperateResult<Void> sumSubReportsTo(SumPlanReport sumPlanReport, Long sumOrgId, Long periodId, Long reportTypeId, FundPlanSystem system) {
        // getDirectSubOrgIds fills this set with the sub organizations that are sum audit nodes
        // themselves.
        Set<Long> sumAuditOrgIds = new HashSet<>(4);
        Set<Long> subOrgIds = getDirectSubOrgIds(sumOrgId, system.getId(), reportTypeId, sumAuditOrgIds);
        if (EmptyUtil.isEmpty(subOrgIds)) {
            logger.info("汇总组织{}没有下级汇总关系，不需要汇总", sumOrgId);
            return FpmOperateResult.success();
        }
        List<Report> subReportList = new ArrayList<>(subOrgIds.size());
        for (Long subOrgId : subOrgIds) {
            ReportQDTO reportQDTO = new ReportQDTO();
            reportQDTO.setReportOrgId(subOrgId);
            reportQDTO.setReportPeriodId(periodId);
            // Sub audit nodes contribute their sum plans, and other sub organizations their report
            // plans.
            reportQDTO.setReportPlanType(sumAuditOrgIds.contains(subOrgId) ? ReportPlanType.SUMPLAN : ReportPlanType.REPORTPLAN);
            List<Report> orgReportList = reportRepository.loadReport(reportQDTO);
            for (Report orgReport : orgReportList) {
                if (!orgReport.getTemplate().isMainTable()) {
                    continue;
                }
                // Only main tables in REPORTING or ENABLE status count; plans in other statuses
                // are skipped.
                if (orgReport.getReportStatus() != ReportStatus.REPORTING && orgReport.getReportStatus() != ReportStatus.ENABLE) {
                    continue;
                }
                subReportList.add(orgReport);
            }
        }
        if (EmptyUtil.isEmpty(subReportList)) {
            logger.info("汇总组织{}的下级没有已上报的计划", sumOrgId);
            return FpmOperateResult.success();
        }
        // Ids are collected first so all sub reports are reloaded with full dimensions in one
        // call.
        Set<Long> subReportIds = subReportList.stream().map(Report::getId).collect(Collectors.toSet());
        List<Report> fullSubReportList = reportRepository.loadReportWithAllDimension(subReportIds);
        FpmOperateResult<SumPlanUpdateInfo> sumResult = sumPlanService.sumPlanReportUpper(fullSubReportList, sumPlanReport, system);
        if (!sumResult.isSuccess()) {
            return FpmOperateResult.error(sumResult.getMessageList());
        }
        // The sum result is saved before recalculation. The sum report is then reloaded from the
        // repository, so calculateReport and reBuildReportData run on the saved state, and the
        // recalculated data is saved again.
        getReportBizService().batchSaveOrUpdate(sumResult.getData());
        // 汇总指标、公式指标重算
        Report sumReport = reportRepository.loadReportWithAllDimension(sumPlanReport.getId());
        getReportService().calculateReport(sumReport, system);
        getReportService().reBuildReportData(sumReport, system);
        FpmOperateResult<Boolean> saveResult = reportDataSaveService.saveReportData(sumReport);
        if (!saveResult.isSuccess()) {
            return FpmOperateResult.error(saveResult.getMessageList());
        }
        return FpmOperateResult.success();
    }

    /**
     * 本汇总计划的主表汇总到（或撤回自）上级汇总组织的汇总编制表
     */
    private FpmOperateResult<Void> sumToUpper(List<SumPlanReport> sumPlanReportList, OrgMember upperSumOrg, Long periodId,
                                              FundPlanSystem system, boolean isSum) {
        // When the upper organization has no sum plan main report, this step does nothing, both
        // when summing and when withdrawing.
        List<Report> upperReportList = loadSumPlanReportOfOrg(upperSumOrg.getId(), periodId);
        Optional<SumPlanReport> upperMainReport = upperReportList.stream()
                .filter(SumPlanReport.class::isInstance)
                .map(SumPlanReport.class::cast)
                .filter(item -> item.getTemplate().isMainTable())
                .findFirst();
        if (!upperMainReport.isPresent()) {
            logger.info("上级汇总组织{}没有汇总编制表，不需要汇总", upperSumOrg.getId());
            return FpmOperateResult.success();
        }
        Set<Long> mainReportIds = sumPlanReportList.stream()
                .filter(item -> item.getTemplate().isMainTable())
                .map(Report::getId)
                .collect(Collectors.toSet());
        // Nothing happens when this plan has no main table.
        if (EmptyUtil.isEmpty(mainReportIds)) {
            return FpmOperateResult.success();
        }
        List<Report> reportList = reportRepository.loadReportWithAllDimension(mainReportIds);
        // isSum chooses between adding this plan into the upper report and cancelling its earlier
        // share; either result is saved the same way.
        FpmOperateResult<SumPlanUpdateInfo> sumResult = isSum
                ? sumPlanService.sumPlanReportUpper(reportList, upperMainReport.get(), system)
                : sumPlanService.cancelSumPlanReportUpper(reportList, upperMainReport.get(), system);
        if (!sumResult.isSuccess()) {
            return FpmOperateResult.error(sumResult.getMessageList());
        }
        getReportBizService().batchSaveOrUpdate(sumResult.getData());
        return FpmOperateResult.success();
    }

    /**
     * 汇总计划及其汇总编制表的计划状态、数据生效标识
     */
    private void updateStatus(SumPlanRecord sumPlanRecord, List<SumPlanReport> sumPlanReportList, ReportStatus finalStatus, boolean isAudit) {
        // The effect flag is "1" only for ENABLE, so REPORTING and DISABLE both write "0".
        String effectFlag = finalStatus == ReportStatus.ENABLE ? "1" : "0";
        List<Object[]> mainDataParams = new LinkedList<>();
        List<Object[]> reportParams = new LinkedList<>();
        // 审核后汇总编制表为已审核，反审核后与汇总计划一同回到暂存
        ReportProcessStatus processStatus = isAudit ? ReportProcessStatus.AUDIT : ReportProcessStatus.SAVE;
        for (SumPlanReport sumPlanReport : sumPlanReportList) {
            mainDataParams.add(new Object[]{effectFlag, sumPlanReport.getId()});
            reportParams.add(new Object[]{finalStatus.getVal(), processStatus.getValue(), sumPlanReport.getId()});
            sumPlanReport.setReportStatus(finalStatus);
            sumPlanReport.setProcessStatus(processStatus);
        }
        // On audit the plan amount is also copied into the original plan amount column and the
        // report plan amount column; unaudit changes only the effect flag.
        String mainDataSql = isAudit
                ? "update t_fpm_reportdatamain set forgplanamt=fplanamt,freportplanamt=fplanamt,feffectflag=? where fid=?"
                : "update t_fpm_reportdatamain set feffectflag=? where fid=?";
        // Three updates run in order: data main rows keyed by report id, report rows with plan
        // status and bill status, then the sum plan row. The in-memory objects were updated above
        // to match.
        DB.executeBatch(DBRouteConst.TMC, mainDataSql, mainDataParams);
        DB.executeBatch(DBRouteConst.TMC, "update t_fpm_report set fplanstatus=?,fbillstatus=? where fid=?", reportParams);
        DB.execute(DBRouteConst.TMC, "update t_fpm_reportplansum set fplanstatus=? where fid=?",
                new Object[]{finalStatus.getVal(), sumPlanRecord.getId()});
        sumPlanRecord.setReportStatus(finalStatus);
    }

    /**
     * 汇总编制表的单据状态
     */
    private void updateBillStatus(List<SumPlanReport> sumPlanReportList, BillStatus billStatus) {
        List<Object[]> params = new LinkedList<>();
        for (SumPlanReport sumPlanReport : sumPlanReportList) {
            // One batch row per report, each carrying the status number.
            params.add(new Object[]{billStatus.getNumber(), sumPlanReport.getId()});
        }
        DB.executeBatch(DBRouteConst.TMC, "update t_fpm_report set fbillstatus=? where fid=?", params);
    }

    /**
     * 核定、抵消记录关联的下级报表数据
     */
    private List<ReportData> loadRelationDataList(List<InnerCancelRecord> innerCancelRecordList, ApprovedAmountRecord approvedAmountRecord) {
        // Ids from both sources go into one set, so a row referenced by both is loaded once. With
        // no ids, no query runs.
        Set<Long> reportDataIds = new HashSet<>(16);
        if (EmptyUtil.isNoEmpty(innerCancelRecordList)) {
            innerCancelRecordList.stream()
                    .map(InnerCancelRecord::getCancelDetailList)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .map(InnerCancelDetail::getReportDataId)
                    .filter(Objects::nonNull)
                    .forEach(reportDataIds::add);
        }
        if (Objects.nonNull(approvedAmountRecord) && EmptyUtil.isNoEmpty(approvedAmountRecord.getAmountAmtInfoList())) {
            approvedAmountRecord.getAmountAmtInfoList().stream()
                    .map(ApprovedAmountAmtInfo::getAmtDetailInfoList)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .map(ApprovedAmountAmtDetailInfo::getReportDataId)
                    .filter(Objects::nonNull)
                    .forEach(reportDataIds::add);
        }
        if (reportDataIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setIdList(new ArrayList<>(reportDataIds));
        return ReportHelper.convert(reportDataQueryService.queryReportData(queryObject));
    }

    /**
     * 汇总组织直接下级已上报计划的主表数据
     */
    private List<ReportData> loadSubOrgReportData(SumPlanRecord sumPlanRecord) {
        Set<Long> sumAuditOrgIds = new HashSet<>(4);
        // Data is read for every direct sub organization found, in the plan's report period, from
        // main tables of REPORTING or ENABLE plans.
        Set<Long> subOrgIds = getDirectSubOrgIds(sumPlanRecord.getOrgId(), sumPlanRecord.getSystemId(),
                sumPlanRecord.getReportPeriodTypeId(), sumAuditOrgIds);
        if (EmptyUtil.isEmpty(subOrgIds)) {
            return new ArrayList<>(0);
        }
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setReportOrgIds(new ArrayList<>(subOrgIds));
        queryObject.setReportPeriodId(sumPlanRecord.getReportPeriodId());
        queryObject.setMainTable(true);
        queryObject.setReportStatuss(Arrays.asList(ReportStatus.REPORTING, ReportStatus.ENABLE));
        // Auxiliary info rows are dropped before matching.
        return ReportHelper.convert(reportDataQueryService.queryReportData(queryObject)).stream()
                .filter(rd -> !rd.isAuxiliaryInfo())
                .collect(Collectors.toList());
    }

    /**
     * 按一条科目配置生成内部抵消记录：同一币别下，流入科目与流出科目金额较小者为可抵消金额，
     * 按数据顺序分摊到流入、流出两方的各条数据上
     */
    private InnerCancelRecord buildInnerCancelRecord(SumPlanRecord sumPlanRecord, InnerCancelRule rule,
                                                     InnerRuleSubjectConfig subjectConfig, List<ReportData> subReportDataList) {
        // A missing subject list counts as empty. If either side is empty, the config cannot
        // cancel anything and null is returned.
        Set<Long> inSubjectIds = subjectConfig.getInSubjectOrderList() == null ? Collections.emptySet()
                : subjectConfig.getInSubjectOrderList().stream().map(InnerRuleSubjectConfig.SubjectOrder::getSubjectId)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        Set<Long> outSubjectIds = subjectConfig.getOutSubjectOrderList() == null ? Collections.emptySet()
                : subjectConfig.getOutSubjectOrderList().stream().map(InnerRuleSubjectConfig.SubjectOrder::getSubjectId)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        if (inSubjectIds.isEmpty() || outSubjectIds.isEmpty()) {
            return null;
        }
        List<Long> applyCurrencyList = rule.getApplyCurrencyList();
        // An empty currency list on the rule means every currency applies. Matching rows are
        // grouped by currency, so inflow and outflow are paired only within one currency.
        Function<ReportData, Object> currencyKey = rd -> rd.getDimValByDimType(DimensionType.CURRENCY);
        Map<Object, List<ReportData>> inDataMap = subReportDataList.stream()
                .filter(rd -> inSubjectIds.contains(rd.getDimValByDimType(DimensionType.SUBJECTS)))
                .filter(rd -> EmptyUtil.isEmpty(applyCurrencyList) || applyCurrencyList.contains(rd.getDimValByDimType(DimensionType.CURRENCY)))
                .collect(Collectors.groupingBy(currencyKey));
        Map<Object, List<ReportData>> outDataMap = subReportDataList.stream()
                .filter(rd -> outSubjectIds.contains(rd.getDimValByDimType(DimensionType.SUBJECTS)))
                .filter(rd -> EmptyUtil.isEmpty(applyCurrencyList) || applyCurrencyList.contains(rd.getDimValByDimType(DimensionType.CURRENCY)))
                .collect(Collectors.groupingBy(currencyKey));

        List<InnerCancelDetail> detailList = new ArrayList<>(16);
        BigDecimal sumCancelAmount = BigDecimal.ZERO;
        BigDecimal sumDiffAmount = BigDecimal.ZERO;
        // Currencies found only on the inflow side are skipped, and those found only on the
        // outflow side are never visited.
        for (Map.Entry<Object, List<ReportData>> inEntry : inDataMap.entrySet()) {
            List<ReportData> outDataList = outDataMap.get(inEntry.getKey());
            if (EmptyUtil.isEmpty(outDataList)) {
                continue;
            }
            BigDecimal inAmt = inEntry.getValue().stream().map(ReportData::getPlanAmt).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal outAmt = outDataList.stream().map(ReportData::getPlanAmt).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Example: CNY inflow rows of 100 and 50 add up to 150 and outflow is 120, so the
            // cancel amount is 120 and the difference is |150 - 120| = 30. A cancel amount of zero
            // or less skips the currency.
            BigDecimal cancelAmt = inAmt.min(outAmt);
            if (cancelAmt.signum() <= 0) {
                continue;
            }
            sumCancelAmount = sumCancelAmount.add(cancelAmt);
            sumDiffAmount = sumDiffAmount.add(inAmt.subtract(outAmt).abs());
            // The same cancel amount is spread over both sides. Each side's details add up to it
            // as long as that side's positive rows cover it.
            detailList.addAll(allocateCancelAmt(inEntry.getValue(), cancelAmt));
            detailList.addAll(allocateCancelAmt(outDataList, cancelAmt));
        }
        // No currency produced a detail, so no record is built.
        if (detailList.isEmpty()) {
            return null;
        }
        InnerCancelRecord record = new InnerCancelRecord();
        record.setCancelRuleId(rule.getId());
        record.setCancelRuleEntryId(subjectConfig.getId());
        record.setCancelRuleEntryName(subjectConfig.getName());
        record.setCancelRuleName(rule.getName());
        record.setInflowSubject(new ArrayList<>(inSubjectIds));
        record.setOutflowSubject(new ArrayList<>(outSubjectIds));
        record.setSumPlanRecordId(sumPlanRecord.getId());
        record.setSystemId(sumPlanRecord.getSystemId());
        record.setSumPlanSumType(sumPlanRecord.getSumPlanSumType());
        record.setOrgId(sumPlanRecord.getOrgId());
        record.setOrgReportTypeId(sumPlanRecord.getReportPeriodTypeId());
        record.setOrgReportPeriod(sumPlanRecord.getReportPeriodId());
        record.setCancelPeriod(sumPlanRecord.getReportPeriodId());
        record.setExchangeRateTableId(sumPlanRecord.getExchangeRateTableId());
        record.setRateDate(sumPlanRecord.getRateDate());
        record.setAmountUnit(sumPlanRecord.getAmountUnit());
        // When set, the subject config's difference mode overrides the rule's.
        record.setDiffProcessModeType(subjectConfig.getDiffProcessMode() != null ? subjectConfig.getDiffProcessMode() : rule.getDiffProcessModeType());
        record.setSumCancelAmount(sumCancelAmount);
        record.setSumDiffAmount(sumDiffAmount);
        record.setCancelDetailList(detailList);
        // Optional dimension lists and totals are set to empty lists rather than left null.
        record.setOtherOptionalDimList(new ArrayList<>(0));
        record.setOtherOptionalDim1List(new ArrayList<>(0));
        record.setOtherOptionalDim2List(new ArrayList<>(0));
        record.setInnerCancleTotals(new ArrayList<>(0));
        return record;
    }

    /**
     * 抵消金额按数据顺序分摊，每条数据最多抵消其计划金额
     */
    private List<InnerCancelDetail> allocateCancelAmt(List<ReportData> dataList, BigDecimal cancelAmt) {
        List<InnerCancelDetail> detailList = new ArrayList<>(dataList.size());
        BigDecimal remain = cancelAmt;
        for (ReportData reportData : dataList) {
            // Stops once the amount is used up, and skips rows whose plan amount is zero or
            // negative. Example: plan amounts 100, -5 and 50 with 120 to cancel give 100 (balance
            // 0), skip -5, then 20 (balance 30).
            if (remain.signum() <= 0) {
                break;
            }
            BigDecimal planAmt = reportData.getPlanAmt();
            if (planAmt.signum() <= 0) {
                continue;
            }
            BigDecimal amt = planAmt.min(remain);
            remain = remain.subtract(amt);
            InnerCancelDetail detail = new InnerCancelDetail();
            detail.setReportId(reportData.getReportId());
            detail.setReportDataId(reportData.getId());
            // The subject value is cast to Long directly, while organization, settlement type and
            // company become null when their value is not a Long.
            detail.setSubjectId((Long) reportData.getDimValByDimType(DimensionType.SUBJECTS));
            Object orgId = reportData.getDimValByDimType(DimensionType.ORG);
            detail.setOrgId(orgId instanceof Long ? (Long) orgId : null);
            Object settleTypeId = reportData.getDimValByDimType(DimensionType.SETTLEMENT_TYPE);
            detail.setSettleTypeId(settleTypeId instanceof Long ? (Long) settleTypeId : null);
            Object companyId = reportData.getDimValByDimType(DimensionType.COMPANY);
            detail.setCompanyId(companyId instanceof Long ? (Long) companyId : null);
            detail.setAvCancelAmt(planAmt);
            detail.setCancelAmt(amt);
            detail.setBalanceAmt(planAmt.subtract(amt));
            detailList.add(detail);
        }
        return detailList;
    }

    /**
     * 分析表框架：模板、期间、组织取自抬头
     */
    private Report buildAnalysisReport(FundPlanSystem system, ReportTemplate template, AnalysisHeader header) {
        Report report = new Report();
        report.setSystemId(system.getId());
        report.setTemplate(template);
        report.setName(template.getName());
        // Period type, rate table and rate date come from the header.
        report.setReportPeriodType(system.getPeriodTypeByPeriodTypeId(header.getReportTypeId()));
        report.setExchangeRateTableId(header.getExchangeRateTableId());
        report.setExchangeRateDate(header.getExchangeRateDate());
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Only members whose ids appear in the header are kept, in the dimension's member order,
        // and each is cast to PeriodMember or OrgMember.
        report.setPeriodMemberList(periodDim.getAllDimMemberList().stream()
                .filter(item -> header.getPeriodId().contains(item.getId()))
                .map(PeriodMember.class::cast)
                .collect(Collectors.toList()));
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        report.setCompanyMemberList(orgDim.getAllDimMemberList().stream()
                .filter(item -> header.getOrg().contains(item.getId()))
                .map(OrgMember.class::cast)
                .collect(Collectors.toList()));
        report.setInitFlag(true);
        return report;
    }

    /**
     * 分析表取数条件：模板维度成员范围（组织含直接下级），已上报、已生效的计划及本汇总计划的数据
     */
    private ReportDataQueryObject buildAnalysisQueryObject(FundPlanSystem system, ReportTemplate template, AnalysisHeader header) {
        List<Dimension> dimIdList = new ArrayList<>(8);
        List<List<Object>> dimValList = new ArrayList<>(8);
        for (TemplateDim templateDim : template.getAllTemplateDim()) {
            // Dimensions with no type, virtual dimensions, metric and detail dimensions, and
            // dimensions with an empty member scope add no filter.
            if (templateDim.getDimType() == null || templateDim.getDimType().isVirtualDim()
                    || templateDim.getDimType() == DimensionType.METRIC || templateDim.getDimType() == DimensionType.DETAILDIM
                    || EmptyUtil.isEmpty(templateDim.getMemberScope())) {
                continue;
            }
            // Dimensions not found among the system's main dimensions are also skipped.
            Dimension dimension = system.getMainDimensionByDimensionId(templateDim.getDimensionId());
            if (dimension == null) {
                continue;
            }
            // The scope is copied into a set, so added children do not change the template and
            // duplicate ids collapse.
            Set<Object> memberIds = new HashSet<>(templateDim.getMemberScope());
            // Example: scope {P}, where P has children C1 and C2, gives {P, C1, C2}; grandchildren
            // are not added.
            if (templateDim.getDimType() == DimensionType.ORG) {
                // 组织取其直接下级
                dimension.getAllDimMemberList().stream()
                        .filter(item -> templateDim.getMemberScope().contains(item.getId()))
                        .map(DimMember::getChildren)
                        .filter(Objects::nonNull)
                        .flatMap(Collection::stream)
                        .map(DimMember::getId)
                        .forEach(memberIds::add);
            }
            dimIdList.add(dimension);
            dimValList.add(new ArrayList<>(memberIds));
        }
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setDimIdList(dimIdList);
        queryObject.setDimValList(dimValList);
        queryObject.setReportTypeId(header.getReportTypeId());
        // Only REPORTING and ENABLE plans are read; the callers set the main-table flag and the
        // template type.
        queryObject.setReportStatuss(Arrays.asList(ReportStatus.REPORTING, ReportStatus.ENABLE));
        return queryObject;
    }
}
