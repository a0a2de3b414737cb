/*
 * Validates the cancellation of pre-occupy releases against fund plan control strategies. For each
 * execute param, beforeDoControl gathers matched report data from the param, its original execute
 * record and its related records. It expands that data through the relate report data manager and
 * stores a deduplicated list on the param. validate then works on a copy of the control amount
 * cache: it adds back the original record's unreleased amount and re-checks every related
 * PRE_OCCUPY_RELEASE record by strategy. Errors go into the shared controlResult and stop later
 * params; warnings build up in warnMessageList and are sent after each param.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.message.MessageParam;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IControlService;
import kd.tmc.fpm.business.helper.ControlHelper;
import kd.tmc.fpm.business.helper.ControlMetricCalculateHelper;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamResultDTO;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.MessageHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>
 * 预占取消控制策略
 * </p>
 *
 **/
public class PreOccupyCancelControlExecuteStrategy extends ActualCancelControlExecuteStrategy {

    private final IControlService controlService;
    private final IReportRepository reportRepository;
    /**
     * Filled by handleCheckResult and emptied by validate after each param is processed. The
     * starting capacity is a quarter of the param count, so 10 params give 2.
     */
    private final List<MessageParam> warnMessageList;

    public PreOccupyCancelControlExecuteStrategy(ControlContext controlContext) {
        super(controlContext);
        this.warnMessageList = new ArrayList<>(controlContext.getControlExecuteParamList().size() / 4);
        this.controlService = FpmServiceFactory.getBizService(IControlService.class);
        this.reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
    }

    /**
     * Runs before validate and sets the relate report data list that validate later reads through
     * getRelateReportDataList for the index, the cache init and every strategy check.
     */
    @Override
    public void beforeDoControl() {
        logger.info("初始化关联数据管理器。。。。");
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        IRelateReportDataManager relateReportDataManager = controlContext.getRelateReportDataManager();
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            // 取消预占取消的关联数据，包含：预占取消单据自身的关联数据 + 与其同一执行记录号绑定的预占执行记录（就是对应的预占释放）的关联数据
            List<ReportData> sourceReportDataList = new ArrayList<>(16);
            // 自身关联数据
            List<ReportData> matchedReportDataList = controlExecuteParam.getMatchedReportDataList();
            sourceReportDataList.addAll(matchedReportDataList);

            // 原执行记录（预占释放的执行记录）的关联数据
            PlanExecuteRecord originalPlanExecuteRecord = controlExecuteParam.getOriginalPlanExecuteRecord();
            // The original record is optional here, but validate reads its execute status without
            // a null check.
            if (Objects.nonNull(originalPlanExecuteRecord)) {
                sourceReportDataList.addAll(originalPlanExecuteRecord.getMatchedReportDataList());
            }

            List<PlanExecuteRecord> relatePlanExecuteRecordList = controlExecuteParam.getRelatePlanExecuteRecordList();
            // Params with no related execute records stop here, so setRelateReportDataList is not
            // called for them in this loop and the source list built above is dropped.
            if (EmptyUtil.isEmpty(relatePlanExecuteRecordList)) {
                continue;
            }

            // Related records whose matched list is null are skipped. The dedup that follows keys
            // on report data id, keeps the first occurrence and rebuilds the list from a map, so
            // the original order is not kept.
            relatePlanExecuteRecordList.stream().map(PlanExecuteRecord::getMatchedReportDataList)
                    .filter(Objects::nonNull).forEach(sourceReportDataList::addAll);

            // 去重
            sourceReportDataList = sourceReportDataList.stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a))
                    .entrySet().stream().map(Map.Entry::getValue).collect(Collectors.toList());

            // The manager expands the deduplicated source list. The source items, and then any
            // optional extra data, are appended to the returned list before a second dedup by id,
            // so each id appears once.
            List<ReportData> relateReportDataList = relateReportDataManager.getRelateReportDataListBySourceCanDiff(sourceReportDataList);
            relateReportDataList.addAll(sourceReportDataList);
            // 额外增补的关联数据
            relateReportDataList.addAll(controlExecuteParam.getOptionalMaybeNeedReportDataList());
            // 去重
            controlExecuteParam.setRelateReportDataList(CommonUtils.getDistinctList(relateReportDataList, ReportData::getId));
        }
    }

    /**
     * Applies every release and recheck to one cache copy that is shared across all params in this
     * call. A later param therefore sees the amounts left by earlier ones.
     */
    @Override
    public FpmOperateResult<ControlResult> validate() {
        try {
            // Paired with remove in the finally block, so the helper state is cleared even if a
            // check throws.
            ControlMetricCalculateHelper.set();
            List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
            ControlAmountCache controlAmountCache = controlContext.getControlAmountCache();
            // 复制一份额度缓存用于校验
            ControlAmountCache copy = controlAmountCache.copy();
            logger.info("准备执行控制策略校验。。。。。");
            for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
                // 执行校验过程中如果存在异常信息，直接结束校验
                if (controlResult.hasError()) {
                    break;
                }
                // 原始预占释放记录的预占执行记录
                PlanExecuteRecord originalPlanExecuteRecord = controlExecuteParam.getOriginalPlanExecuteRecord();

                // 如果执行记录还是预扣减状态，直接删除，没有释放额度，所以不需要参与校验
                if (originalPlanExecuteRecord.getExecuteStatus() == PlanExecuteStatus.WITHHOLDING) {
                    logger.info("待取消的预占记录尚为预扣减状态，可以直接进行删除，不需要做控制策略校验。。。");
                    continue;
                }
                // 1、从锁定的数据中减去当前执行记录
                if (EmptyUtil.isNoEmpty(controlExecuteParam.getRelatePlanExecuteRecordList())) {
                    // Feeds this param's relate report data and system id into the copy. It is
                    // skipped when there are no related records, and the copy then keeps whatever
                    // state it already had.
                    copy.init(controlExecuteParam.getRelateReportDataList(), controlExecuteParam.getSystemId());
                }

                // 获取需要复用的关联数据
                QueryIndexInfo<Long, ReportData> dataQueryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(
                        controlExecuteParam.getRelateReportDataList(),
                        controlContext.getSystem(controlExecuteParam.getSystemId()), rd -> true);

                // 获取当前周期成员
                FundPlanSystem fundPlanSystem = controlContext.getSystem(controlExecuteParam.getSystemId());
                ReportData reportData = controlExecuteParam.getReportData();
                Object currPeriodMemberId = reportData.getDimValByDimType(DimensionType.PERIOD, null);
                Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
                // get() throws NoSuchElementException when no member matches. The report data's
                // period value must therefore be a member of the system's main period dimension,
                // of an id type that equals() accepts.
                PeriodMember currPeriodMember = (PeriodMember) periodDim.getAllDimMemberList().stream()
                        .filter(item -> item.getId().equals(currPeriodMemberId))
                        .findFirst().get();

                // 获取策略
                Long currOrgMemberId = (Long) reportData.getDimValByDimType(DimensionType.ORG, null);
                // The strategy is chosen by system, period type and org member. When it is null,
                // releaseCurrentOccupy returns without changing the copy.
                ControlStrategy controlStrategy = controlContext.getControlStrategy(controlExecuteParam.getSystemId(), currPeriodMember.getPeriodTypeId(), currOrgMemberId);
                // 释放当前记录
                releaseCurrentOccupy(dataQueryIndexInfo, Collections.singletonList(originalPlanExecuteRecord), controlStrategy, copy);

                // 2、重新预占锁定
                List<PlanExecuteRecord> relatePlanExecuteRecordList = controlExecuteParam.getRelatePlanExecuteRecordList();
                // With no related records, only the release of the original record above is
                // applied; nothing is re-occupied.
                if (EmptyUtil.isEmpty(relatePlanExecuteRecordList)) {
                    logger.info("没有关联的执行记录，不需要重新预占。。。。");
                    continue;
                }
                // 预占释放的执行记录
                Map<PlanExecuteOpType, List<PlanExecuteRecord>> executeOpTypeListMap = relatePlanExecuteRecordList.stream().collect(Collectors.groupingBy(PlanExecuteRecord::getExecuteOpType));
                // Related records are grouped by operation type, and only PRE_OCCUPY_RELEASE ones
                // are re-checked. Other types are ignored.
                List<PlanExecuteRecord> releasedPlanExecuteRecordList = executeOpTypeListMap.getOrDefault(PlanExecuteOpType.PRE_OCCUPY_RELEASE, Collections.emptyList());
                if (EmptyUtil.isEmpty(releasedPlanExecuteRecordList)) {
                    logger.info("关联记录中没有释放预占记录，不需要重新预占。。。。。");
                    continue;
                }

                // Each release record is checked as a new occupation of the amount it had
                // released. negate() flips its sign, so a record with actual amount -300 is
                // checked as 300. Every check uses the same cache copy and index, so each one sees
                // the amounts left by the checks before it.
                for (PlanExecuteRecord waitReleasedPlanExecuteRecord : releasedPlanExecuteRecordList) {
                    ReportData rd = waitReleasedPlanExecuteRecord.getReportData();
                    FpmOperateResult<ControlParamResultDTO> operateResult = controlService.checkByStrategy(ControlParamDTO.builder()
                            .controlStrategy(controlStrategy)
                            .billBizInfo(controlExecuteParam.getBillBizInfo())
                            .realAmount(waitReleasedPlanExecuteRecord.getActAmount().negate())
                            .currPeriodMember(currPeriodMember)
                            .reportData(rd)
                            .relReportDataList(controlExecuteParam.getRelateReportDataList())
                            .fundPlanSystem(fundPlanSystem)
                            .accurateMatch(waitReleasedPlanExecuteRecord.isAccurateMatch())
                            .matchedDimensions(getMatchedDimensions(waitReleasedPlanExecuteRecord))
                            .template(controlStrategyDelegate.getReportById(rd.getReportId()).getTemplate())
                            .controlAmountCache(copy)
                            .relateReportDataQueryIndexInfo(dataQueryIndexInfo)
                            .detailControlInfo(controlContext.getControlStrategyDetailControlInfo().getDetailControlInfo(controlExecuteParam))
                            .controlStrategyDelegate(controlStrategyDelegate)
                            .build());

                    // 处理控制策略执行结果
                    handleCheckResult(operateResult, controlExecuteParam);
                }

                // 发送警告信息
                if (EmptyUtil.isNoEmpty(warnMessageList)) {
                    // Warnings collected in this loop pass are sent, then the list is cleared.
                    MessageHelper.batchSendMessageByTemplate(warnMessageList);
                    warnMessageList.clear();
                }
            }
        } finally {
            ControlMetricCalculateHelper.remove();
        }
        // Always returns success. Validation failures are recorded only in controlResult, which
        // callers must inspect.
        return FpmOperateResult.success(controlResult);
    }

    /**
     * Adds back, in the cache copy, what each record still held unreleased. With an unreleased
     * amount of 500, waitReleaseAmt is -500. That value, converted per report data by
     * getReportActAmount, goes to updateLockAmount for every matched report data. For non-detail
     * templates it also goes to the upper-member consumer. The method does nothing when the
     * strategy is null or the list is empty, and it skips records with no matched data.
     */
    private void releaseCurrentOccupy(QueryIndexInfo<Long, ReportData> dataQueryIndexInfo, List<PlanExecuteRecord> notCompleteReleaseOccupyRecordList, ControlStrategy controlStrategy, ControlAmountCache copy) {
        if (Objects.isNull(controlStrategy)) {
            return;
        }
        if (EmptyUtil.isEmpty(notCompleteReleaseOccupyRecordList)) {
            return;
        }
        // Built once from the copy, the strategy and the index, so every upper-member adjustment
        // below lands in the same cache copy.
        BiConsumer<ReportData, BigDecimal> upperSubjectOccupyAmtConsumer = ControlHelper.getUpperSubjectOccupyAmtConsumer(copy, controlStrategy, dataQueryIndexInfo, controlStrategyDelegate);
        for (PlanExecuteRecord notCompleteReleaseOccupyRecord : notCompleteReleaseOccupyRecordList) {
            List<ReportData> matchedReportDataList = notCompleteReleaseOccupyRecord.getMatchedReportDataList();
            if (EmptyUtil.isEmpty(matchedReportDataList)) {
                continue;
            }
            // 需要从中恢复的剩余金额
            BigDecimal waitReleaseAmt = notCompleteReleaseOccupyRecord.getUnReleaseAmt().negate();
            for (ReportData matchedReportData : matchedReportDataList) {
                Long reportId = matchedReportData.getReportId();
                Report report = controlStrategyDelegate.getReportById(reportId);
                ReportTemplate template = report.getTemplate();
                Long reportDataId = matchedReportData.getId();
                // 恢复数据锁定额度
                copy.updateLockAmount(reportDataId, matchedReportData.getReportActAmount(waitReleaseAmt));
                // 如果是明细数据模板，不需要向上累加金额
                if (template.getTemplateType() == TemplateType.DETAIL) {
                    continue;
                }
                // 向上维度成员的金额扣减
                upperSubjectOccupyAmtConsumer.accept(matchedReportData, waitReleaseAmt);
            }
        }
    }


    /**
     * @description 处理校验结果
     */
    private void handleCheckResult(FpmOperateResult<ControlParamResultDTO> operateResult, ControlExecuteParam controlExecuteParam) {
        // Handles three outcomes. A failed service call and a failed check each add an error under
        // the bill id, joined with ";". A successful check with a warning queues a message. A
        // successful check without a warning does nothing.
        BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
        // 策略校验执行异常
        if (!operateResult.isSuccess()) {
            String errorMessage = String.join(";", operateResult.getMessageList());
            logger.error(errorMessage);
            controlResult.addErrMsg(controlExecuteParam.getBillBizInfo().getBillId(), errorMessage);
            return;
        }
        ControlParamResultDTO controlParamResultDTO = operateResult.getData();
        if (!controlParamResultDTO.isSuccess()) {
            logger.info("业务单据类型：{}，业务单据编号：{} 执行控制检查失败，失败原因：{}", billBizInfo.getEntityType(), billBizInfo.getBillNo(), controlParamResultDTO.getErrorMessageList());
            controlResult.addErrMsg(billBizInfo.getBillId(), String.join(";", controlParamResultDTO.getErrorMessageList()));
            return;
        }

        if (!controlParamResultDTO.isWarn()) {
            return;
        }
        logger.info("业务单据类型：{}，业务单据编号：{} 余额预警", billBizInfo.getEntityType(), billBizInfo.getBillNo(), controlParamResultDTO.getWarnMessageList());

        ReportData reportData = controlExecuteParam.getReportData();
        // A fresh empty map and set are passed on each call, so getUserIds always loads this
        // single report from the repository.
        Set<Long> userIds = getUserIds(new HashMap<>(2), new HashSet<>(1), reportData.getReportId());
        // Recipients are the report's auditor and informant. The content is the check's warning
        // messages joined with ";". The message is only queued here; validate sends it.
        warnMessageList.add(MessageParam.builder()
                .userIds(userIds)
                .title(ResManager.loadKDString("资金计划可用余额不足提醒，请尽快查看和处理。", "PreOccupyCancelControlExecuteStrategy_0", "tmc-fpm-business", new Object[0]))
                .tag(ResManager.loadKDString("资金计划控制策略校验结果", "PreOccupyCancelControlExecuteStrategy_1", "tmc-fpm-business", new Object[0]))
                .tplScene("fpm_control_available_warn")
                .entityName("fpm_report")
                .warpMessage(messageInfo -> messageInfo.setContent(String.join(";", controlParamResultDTO.getWarnMessageList())))
                .build());
    }

    /**
     * When reportMap is empty, loads reportIdSet plus reportId with the auditor and informant ids
     * requested, then caches the result in the map. It returns an empty set when the map is null,
     * nothing loads, or the id is absent. Otherwise it returns up to two ids, or one when the
     * auditor and informant are the same.
     */
    private Set<Long> getUserIds(Map<Long, Report> reportMap, Set<Long> reportIdSet, Long reportId) {
        if (Objects.isNull(reportMap)) {
            return Collections.emptySet();
        }
        if (reportMap.size() == 0) {
            ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
            reportNeedPropDTO.setNeedAuditErId(true);
            reportNeedPropDTO.setNeedInformantErId(true);
            reportIdSet.add(reportId);
            // 查询基本信息
            List<Report> reports = reportRepository.loadSimpleReport(reportIdSet, reportNeedPropDTO);
            if (CollectionUtils.isEmpty(reports)) {
                return Collections.emptySet();
            }
            Map<Long, Report> reportIdMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
            reportMap.putAll(reportIdMap);
        }

        Report report = reportMap.get(reportId);
        if (Objects.isNull(report)) {
            return Collections.emptySet();
        }
        Set<Long> userIds = new HashSet<>(2);
        userIds.add(report.getAuditErId());
        userIds.add(report.getInformantErId());
        return userIds;
    }


    /**
     * @description 获取匹配到的维度信息
     */
    private Collection<Dimension> getMatchedDimensions(PlanExecuteRecord planExecuteRecord) {
        Collection<Dimension> matchedDimensions = new ArrayList<>(16);
        List<Long> detailMatchedDimIdS = planExecuteRecord.getDetailMatchedDimIdS();
        // 明细维度信息
        if (CollectionUtils.isNotEmpty(detailMatchedDimIdS)) {
            matchedDimensions.addAll(detailMatchedDimIdS.stream().map(dimensionId -> getDimension(DimensionType.DETAILDIM, dimensionId))
                    .collect(Collectors.toList()));
        }
        //  浮动维度信息
        List<Long> floatMatchedDimIdS = planExecuteRecord.getFloatMatchedDimIdS();
        // With no float ids, only the detail dimensions are returned, and the system lookup is
        // skipped.
        if (CollectionUtils.isEmpty(floatMatchedDimIdS)) {
            return matchedDimensions;
        }
        FundPlanSystem fundPlanSystem = controlContext.getSystem(planExecuteRecord.getSystemId());
        for (Long dimId : floatMatchedDimIdS) {
            List<Dimension> mainDimList = fundPlanSystem.getMainDimList();
            Optional<Dimension> dimensionOptional = mainDimList.stream().filter(dimension -> Objects.equals(dimension.getId(), dimId)).findAny();
            if (dimensionOptional.isPresent()) {
                Dimension dimension = dimensionOptional.get();
                matchedDimensions.add(dimension);
            }
        }
        return matchedDimensions;
    }

    /**
     * Returns a bare Dimension holding only a type and an id; no other fields are filled in.
     */
    private Dimension getDimension(DimensionType dimensionType, Long dimensionId) {
        Dimension dimension = new Dimension();
        dimension.setDimType(dimensionType);
        dimension.setId(dimensionId);
        return dimension;
    }

}
