/*
 * Runs the pre-occupy control check for a batch of execute parameters. Each parameter that has
 * report data and a matching period member is checked by the control service against a copy of the
 * context's amount cache. Failures become per-bill errors on the inherited controlResult, and
 * balance warnings are gathered and sent as messages. When the first pass is clean, validate
 * registers this request's update info. If the helper then reports a concurrent request, it fills
 * back the concurrent amounts and runs the same check again; a failure in that second pass marks
 * the registered request for deletion. validate returns a success wrapper in every case, so
 * callers read errors from the wrapped ControlResult.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.message.MessageParam;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IControlService;
import kd.tmc.fpm.business.helper.ControlMetricCalculateHelper;
import kd.tmc.fpm.business.helper.ControlStrategyUpdateInfoHelper;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamResultDTO;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.MessageHelper;

/**
 * <p>
 * 预占控制策略（预占单下发）：按控制策略校验可用余额，通过后登记本次请求的更新信息，
 * 存在并发请求占用了相同数据时补差后再次校验
 * </p>
 **/
public class PreOccupyControlExecuteStrategy extends ActualWriteControlExecuteStrategy {

    /**
     * Both services are fetched from the service factory once, when the strategy is built.
     */
    private final IControlService controlService;
    /**
     * Used only to load the report's auditor and informant as recipients of warning messages.
     */
    private final IReportRepository reportRepository;

    public PreOccupyControlExecuteStrategy(ControlContext controlContext) {
        super(controlContext);
        this.controlService = FpmServiceFactory.getBizService(IControlService.class);
        this.reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
    }

    /**
     * Update info is inserted only after a clean first pass, so a rejected request never
     * registers. The concurrency test and the later delete both come after that insertion.
     */
    @Override
    public FpmOperateResult<ControlResult> validate() {
        checkByStrategy();
        if (controlResult.hasError()) {
            // Errors travel inside controlResult, so a rejected check still returns a success
            // wrapper.
            return FpmOperateResult.success(controlResult);
        }
        logger.info("控制策略校验通过，登记本次请求的更新信息。。。。");
        ControlStrategyUpdateInfoHelper.insertControlUpdateInfoAndFillBackRequestId(controlContext);
        if (!ControlStrategyUpdateInfoHelper.needReCheck(controlContext)) {
            return FpmOperateResult.success(controlResult);
        }
        // 存在并发请求，补差并发金额后再次校验
        ControlStrategyUpdateInfoHelper.fillBackConcurrentAmountInfo(controlContext);
        // The second pass appends to the same controlResult, which holds no error at this point
        // because the first pass was clean.
        checkByStrategy();
        if (controlResult.hasError()) {
            // A request that fails only after concurrent amounts were added has the record
            // registered above marked for deletion.
            controlContext.getControlRequestUpdateRecordManager().updateControlRequestToDelete();
        }
        return FpmOperateResult.success(controlResult);
    }

    /**
     * 逐个参数按控制策略校验，校验在额度缓存的副本上进行，不影响后续的记录处理
     */
    private void checkByStrategy() {
        // Warnings are collected over the whole loop and sent once at the end.
        List<MessageParam> warnMessageList = new ArrayList<>(4);
        try {
            // Set before the loop and removed in the finally block, so it is cleared even when a
            // check throws.
            ControlMetricCalculateHelper.set();
            ControlAmountCache copy = controlContext.getControlAmountCache().copy();
            for (ControlExecuteParam controlExecuteParam : controlContext.getControlExecuteParamList()) {
                // 校验过程中已存在异常信息，直接结束校验
                if (controlResult.hasError()) {
                    break;
                }
                ReportData reportData = controlExecuteParam.getReportData();
                if (Objects.isNull(reportData)) {
                    continue;
                }
                Long systemId = controlExecuteParam.getSystemId();
                FundPlanSystem fundPlanSystem = controlContext.getSystem(systemId);
                // The period dimension value is matched by equals against the member ids of the
                // system's main period dimension. A parameter with no matching member is skipped
                // without an error.
                Object currPeriodMemberId = reportData.getDimValByDimType(DimensionType.PERIOD, null);
                Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
                Optional<PeriodMember> periodMemberOptional = periodDim.getAllDimMemberList().stream()
                        .filter(item -> Objects.equals(item.getId(), currPeriodMemberId))
                        .map(PeriodMember.class::cast)
                        .findFirst();
                if (!periodMemberOptional.isPresent()) {
                    continue;
                }
                PeriodMember currPeriodMember = periodMemberOptional.get();
                // The member's period type serves as the report type for the strategy lookup,
                // together with the system and the org.
                Long reportTypeId = currPeriodMember.getPeriodTypeId();
                // The org dimension value is read as a Long.
                Long reportOrgId = (Long) reportData.getDimValByDimType(DimensionType.ORG, null);
                ControlStrategy controlStrategy = controlContext.getControlStrategy(systemId, reportTypeId, reportOrgId);
                // 不在控制时机受控编报类型内且无控制策略时，不做控制
                if (Objects.isNull(controlStrategy) && !needCheckStrategy(systemId, reportTypeId)) {
                    logger.info("体系：{}，编报类型：{}，不需要校验控制策略", fundPlanSystem.getName(), reportTypeId);
                    continue;
                }
                // The always-true filter puts every related data of this parameter into the index.
                QueryIndexInfo<Long, ReportData> dataQueryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(
                        controlExecuteParam.getRelateReportDataList(), fundPlanSystem, rd -> true);
                // One cache copy is shared by all parameters in this pass and is initialised again
                // for each parameter with that parameter's related data.
                copy.init(controlExecuteParam.getRelateReportDataList(), systemId);
                // The report is fetched through the delegate only to pass its template to the
                // check.
                Report report = controlStrategyDelegate.getReportById(reportData.getReportId());
                // controlStrategy may be null here when needCheckStrategy returned true for this
                // report type.
                FpmOperateResult<ControlParamResultDTO> operateResult = controlService.checkByStrategy(ControlParamDTO.builder()
                        .controlStrategy(controlStrategy)
                        .billBizInfo(controlExecuteParam.getBillBizInfo())
                        .realAmount(controlExecuteParam.getExecuteActAmount())
                        .currPeriodMember(currPeriodMember)
                        .reportData(reportData)
                        .relReportDataList(controlExecuteParam.getRelateReportDataList())
                        .fundPlanSystem(fundPlanSystem)
                        .accurateMatch(controlExecuteParam.isAccurateMatch())
                        .matchedDimensions(getMatchedDimensions(controlExecuteParam, fundPlanSystem))
                        .template(report.getTemplate())
                        .controlAmountCache(copy)
                        .relateReportDataQueryIndexInfo(dataQueryIndexInfo)
                        .detailControlInfo(controlContext.getControlStrategyDetailControlInfo().getDetailControlInfo(controlStrategy))
                        .controlStrategyDelegate(controlStrategyDelegate)
                        .build());
                handleCheckResult(operateResult, controlExecuteParam, warnMessageList);
            }
        } finally {
            ControlMetricCalculateHelper.remove();
        }
        // Any error present after the loop suppresses all gathered warnings, including warnings
        // from parameters that passed.
        if (EmptyUtil.isNoEmpty(warnMessageList) && !controlResult.hasError()) {
            MessageHelper.batchSendMessageByTemplate(warnMessageList);
        }
    }

    /**
     * 执行控制时机配置了受控编报类型时，只校验其中的编报类型；未配置时都校验
     */
    private boolean needCheckStrategy(Long systemId, Long reportTypeId) {
        ControlTime controlTime = controlContext.getControlTime(systemId);
        // With no control time configured for the system, nothing is checked. Example: configured
        // ids [11, 12] give true for report type 12 and false for 13, while an empty list gives
        // true for any type.
        if (Objects.isNull(controlTime)) {
            return false;
        }
        List<Long> controledReportTypeIds = controlTime.getControledReportTypeIds();
        if (EmptyUtil.isEmpty(controledReportTypeIds)) {
            return true;
        }
        return controledReportTypeIds.contains(reportTypeId);
    }

    /**
     * There are three outcomes per parameter. A failed service call and an unsuccessful check both
     * record their messages, joined with ';', as an error keyed by bill id. A successful check
     * with a warning queues one message, and any other result adds nothing.
     */
    private void handleCheckResult(FpmOperateResult<ControlParamResultDTO> operateResult, ControlExecuteParam controlExecuteParam,
                                   List<MessageParam> warnMessageList) {
        BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
        if (!operateResult.isSuccess()) {
            String errorMessage = String.join(";", operateResult.getMessageList());
            logger.error(errorMessage);
            controlResult.addErrMsg(billBizInfo.getBillId(), errorMessage);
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
        logger.info("业务单据类型：{}，业务单据编号：{} 余额预警：{}", billBizInfo.getEntityType(), billBizInfo.getBillNo(), controlParamResultDTO.getWarnMessageList());
        // The message uses a fixed template scene and the fpm_report entity, and its content is
        // the warning texts joined with ';'.
        warnMessageList.add(MessageParam.builder()
                .userIds(getUserIds(controlExecuteParam.getReportData().getReportId()))
                .title(ResManager.loadKDString("资金计划可用余额不足提醒，请尽快查看和处理。", "PreOccupyControlExecuteStrategy_0", "tmc-fpm-business", new Object[0]))
                .tag(ResManager.loadKDString("资金计划控制策略校验结果", "PreOccupyControlExecuteStrategy_1", "tmc-fpm-business", new Object[0]))
                .tplScene("fpm_control_available_warn")
                .entityName("fpm_report")
                .warpMessage(messageInfo -> messageInfo.setContent(String.join(";", controlParamResultDTO.getWarnMessageList())))
                .build());
    }

    /**
     * 预警消息发给报表的审核人与填报人
     */
    private Set<Long> getUserIds(Long reportId) {
        // Only the auditor and informant ids are requested. An unknown report gives an empty set,
        // and when both ids are the same user the set holds one entry.
        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        reportNeedPropDTO.setNeedAuditErId(true);
        reportNeedPropDTO.setNeedInformantErId(true);
        List<Report> reports = reportRepository.loadSimpleReport(Collections.singleton(reportId), reportNeedPropDTO);
        if (EmptyUtil.isEmpty(reports)) {
            return Collections.emptySet();
        }
        Report report = reports.get(0);
        Set<Long> userIds = new HashSet<>(2);
        userIds.add(report.getAuditErId());
        userIds.add(report.getInformantErId());
        return userIds;
    }

    /**
     * 匹配到的明细维度与浮动维度
     */
    private Collection<Dimension> getMatchedDimensions(ControlExecuteParam controlExecuteParam, FundPlanSystem fundPlanSystem) {
        // Detail and float matches are merged into one set, so a dimension matched both ways
        // appears once. The result follows the order of the system's dimension list.
        Set<Long> matchedDimIds = new HashSet<>(controlExecuteParam.getDetailMatchedDimIdS());
        matchedDimIds.addAll(controlExecuteParam.getFloatMatchedDimIdS());
        if (EmptyUtil.isEmpty(matchedDimIds)) {
            return Collections.emptyList();
        }
        return fundPlanSystem.getDimList().stream()
                .filter(dimension -> matchedDimIds.contains(dimension.getId()))
                .collect(Collectors.toList());
    }
}
