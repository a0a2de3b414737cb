/*
 * Turns actual-occupancy records into release parameters before control runs, writing negated
 * amounts into the context's parameter list in place. The trace map is built first, and every
 * later step reads it, so it must come before the other steps. For parameters whose document has
 * no write records of its own but upstream documents do, matched data is fetched in one batch
 * call. Each parameter is then filled either from its own document's records or from upstream
 * records whose dimensions match. Extra records produce copies that are appended to the list.
 * Finally, any parameter without an original execution record, or with an empty actual amount, is
 * dropped.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.ControlTraceDetailInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.DimensionCombination;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.PlanRecordInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IControlMatchService;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataResultDTO;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * 实占释放控制执行策略：根据当前单据或上游单据的实占记录生成释放参数。
 */
public class ActualReleaseControlExecuteStrategy extends AbstractControlExecuteStrategy {

    /**
     * The match service is created here rather than injected, and it is used only when fetching
     * matched data for upstream-only parameters.
     */
    private IControlMatchService controlMatchService = new ControlMatchService();

    public ActualReleaseControlExecuteStrategy(ControlContext controlContext) {
        super(controlContext);
    }

    /**
     * Runs in three stages: build the trace details, fetch match data if needed, then fill or copy
     * parameters. The filter at the end removes both untouched parameters and appended copies that
     * carry no original record or no amount.
     */
    @Override
    public void beforeDoControl() {
        List<ControlExecuteParam> controlExecuteParamList = this.controlContext.getControlExecuteParamList();

        // This must run before the match fetch, because that step decides which parameters need
        // matching from the hasCurrent and hasUpper flags built here.
        Map<String, ControlTraceDetailInfo> controlTraceDetailInfoMap = getControlTraceDetailInfoMap();
        // 在必要的情况下获取匹配信息
        Map<String, List<MatchDataResultDTO>> matchResultGroupMap = getMatchInfoMapIfNeed(controlTraceDetailInfoMap);
        // Copies are gathered here and appended only after the loop, because adding to the list
        // while the for-each iterates it would throw ConcurrentModificationException.
        List<ControlExecuteParam> newParam = new ArrayList<>(4);
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            String traceKey = controlStrategyDelegate.getControlTraceMapKey(controlExecuteParam);
            // A parameter with no trace details is left untouched here, but it still goes through
            // the removal filter below.
            if (!controlTraceDetailInfoMap.containsKey(traceKey)) {
                continue;
            }
            ControlTraceDetailInfo controlTraceDetailInfo = controlTraceDetailInfoMap.get(traceKey);
            // The document's own records take priority, so upstream records are consulted only
            // when the document has none.
            if (controlTraceDetailInfo.hasCurrent()) {
                fillAndGenerateReleaseInfoForCurrentIfNeed(newParam, controlExecuteParam, controlTraceDetailInfo);
            } else {
                BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
                logger.info("当前单据：{}，无实占记录", billBizInfo);
                if (controlTraceDetailInfo.hasUpper()) {
                    // This key is built the same way as the grouping key of the match results, so
                    // the lookup finds the results fetched for this bill and match rule.
                    String groupKey = controlStrategyDelegate.getGroupKey(billBizInfo, controlExecuteParam.getMatchRule());
                    if (matchResultGroupMap.containsKey(groupKey)) {
                        List<MatchDataResultDTO> matchDataResultDTOS = matchResultGroupMap.getOrDefault(groupKey, Collections.emptyList());
                        fillAndGenerateReleaseInfoForUpperIfNeed(newParam, controlExecuteParam, controlTraceDetailInfo, matchDataResultDTOS);
                    }
                } else {
                    logger.info("当前单据：{}，无实占记录,上级亦无实占记录", billBizInfo);
                }
            }
        }
        // Copies join the list before filtering, so they are checked by the same rule as the
        // originals.
        controlExecuteParamList.addAll(newParam);
        // 去除无原执行记录或无实占金额的控制参数
        Iterator<ControlExecuteParam> iterator = controlExecuteParamList.iterator();
        while (iterator.hasNext()) {
            ControlExecuteParam next = iterator.next();
            PlanExecuteRecord originalPlanExecuteRecord = next.getOriginalPlanExecuteRecord();
            // Filtering happens after all filling, because a parameter becomes releasable only
            // once an original execution record has been attached to it.
            if (Objects.isNull(originalPlanExecuteRecord) || EmptyUtil.isEmpty(next.getActAmount())) {
                iterator.remove();
            }
        }
    }

    /**
     * fill and generate release info for upper
     *
     * @param newParam
     * @param controlExecuteParam
     * @param controlTraceDetailInfo
     * @param matchDataResultLst
     */
    private void fillAndGenerateReleaseInfoForUpperIfNeed(List<ControlExecuteParam> newParam,
                                                          ControlExecuteParam controlExecuteParam,
                                                          ControlTraceDetailInfo controlTraceDetailInfo,
                                                          List<MatchDataResultDTO> matchDataResultLst) {
        // With no match results the parameter is left as it came in, and it is later removed if it
        // has no original record.
        if (EmptyUtil.isEmpty(matchDataResultLst)) {
            return;
        }
        // The amount is saved before the first call, which may rewrite the parameter's amount.
        // Each copy is reset to this value so that every match result starts from the full amount.
        BigDecimal initialOpAmt = controlExecuteParam.getExecuteActAmount();
        MatchDataResultDTO resultDTO = matchDataResultLst.get(0);
        doFillAndGenerateReleaseInfoForUpperIfNeed(resultDTO, newParam, controlExecuteParam, controlTraceDetailInfo);

        for (int i = 1; i < matchDataResultLst.size(); i++) {
            MatchDataResultDTO matchDataResultDTO = matchDataResultLst.get(i);
            // Each extra match result gets its own copy, added to the list before it is filled.
            // Records it releases beyond the first spawn further copies inside the call.
            ControlExecuteParam copy = controlExecuteParam.copy();
            copy.setActAmount(initialOpAmt, true);
            newParam.add(copy);
            doFillAndGenerateReleaseInfoForUpperIfNeed(matchDataResultDTO, newParam, copy, controlTraceDetailInfo);
        }
    }

    /**
     * do fill and generator release info or upper if need
     *
     * @param matchDataResultDTO
     * @param newParam
     * @param controlExecuteParam
     * @param controlTraceDetailInfo
     */
    private void doFillAndGenerateReleaseInfoForUpperIfNeed(MatchDataResultDTO matchDataResultDTO,
                                                            List<ControlExecuteParam> newParam,
                                                            ControlExecuteParam controlExecuteParam,
                                                            ControlTraceDetailInfo controlTraceDetailInfo) {
        // 需要的返还的金额
        BigDecimal initialOpAmt = controlExecuteParam.getExecuteActAmount();
        // 还需要返还的金额
        BigDecimal waitReleaseAmt = controlExecuteParam.getExecuteActAmount();
        // Holds one inner list per upstream trace, in trace order. Records are taken in that order
        // until the amount is covered.
        List<List<PlanRecordInfo>> upperPlanRecordInfos = controlTraceDetailInfo.getUpperPlanRecordInfos();
        String matchRuleNumber = matchDataResultDTO.getMatchRule().getNumber();
        String billNo = matchDataResultDTO.getBillBizInfo().getBillNo();
        // 是否仍可用当前参数一次性返还
        boolean onceRelease = true;
        ControlExecuteParam releaseControlExecuteParam = controlExecuteParam;
        // The dimension combination built from the match result is the filter applied to every
        // upstream record below.
        DimensionCombination dimensionCombination = new DimensionCombination(matchDataResultDTO);
        for (List<PlanRecordInfo> planRecordInfoList : upperPlanRecordInfos) {
            for (PlanRecordInfo planRecordInfo : planRecordInfoList) {
                // 维度检验
                DimensionCombination upperDimensionCombination = planRecordInfo.getDimensionCombination();
                if (!upperDimensionCombination.isMatch(dimensionCombination)) {
                    logger.info("上游实占维度组合:{}跟匹配到的维度组合:{}不一致", upperDimensionCombination, dimensionCombination);
                    continue;
                }
                // 无报表数据的执行记录不释放
                PlanExecuteRecord originalPlanExecuteRecord = planRecordInfo.getPlanExecuteRecord();
                if (Objects.isNull(originalPlanExecuteRecord.getReportData())) {
                    continue;
                }
                BigDecimal originalActAmount = originalPlanExecuteRecord.getUnReleaseAmt();
                // 已返还的实占金额则不再返还
                if (originalActAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    logger.info("单据编号:{},执行取数规则编号:{},上游执行实占记录编号：{},待返还额度:{},实际已返还额度:{},实占金额已全部返还",
                            billNo, matchRuleNumber, originalPlanExecuteRecord.getRecordNumber(), originalActAmount,
                            originalPlanExecuteRecord.getActAmount());
                    continue;
                }
                // The first usable record fills the passed parameter. After a partial release
                // every further record needs its own copy, because one parameter can carry only
                // one original record. For example, with 100 to release and records holding 60 and
                // 70, the parameter gets -60, then a copy gets -40.
                if (!onceRelease) {
                    releaseControlExecuteParam = controlExecuteParam.copy();
                    newParam.add(releaseControlExecuteParam);
                }
                controlStrategyDelegate.fillMatchInfo(releaseControlExecuteParam, originalPlanExecuteRecord);
                // 获取需要返还的实占金额
                BigDecimal actAmount = waitReleaseAmt;
                // 当前执行控制需要返还的金额大于原执行记录的可返还额度，则返还可返还额度，否则，返还相应的金额
                if (originalActAmount.compareTo(waitReleaseAmt) < 0) {
                    actAmount = originalActAmount;
                    onceRelease = false;
                    logger.info("单据编号:{},执行取数规则编号:{},上游执行实占记录：{},待返还额度:{},实际需返还额度:{}",
                            billNo, matchRuleNumber, originalPlanExecuteRecord, originalActAmount, waitReleaseAmt);
                }
                // A negated amount marks this parameter as a release rather than an occupancy.
                releaseControlExecuteParam.setActAmount(actAmount.negate(), true);
                waitReleaseAmt = waitReleaseAmt.subtract(actAmount);
                // 待返还金额已全部返还，直接返回
                if (waitReleaseAmt.compareTo(BigDecimal.ZERO) == 0) {
                    logger.info("单据编号:{},执行取数规则编号:{},待返还金额已全额返还", billNo, matchRuleNumber);
                    return;
                }
            }
        }
        // 当未全部返还且实际已返还
        if (waitReleaseAmt.compareTo(initialOpAmt) != 0 && waitReleaseAmt.compareTo(BigDecimal.ZERO) > 0) {
            logger.info("单据编号：{},匹配规则：{}，找遍所有上游及上上游，未能返还所有需返还的金额，只返还了一部分，需返还金额：{}，最终返还金额:{}",
                    billNo, matchRuleNumber, initialOpAmt, initialOpAmt.subtract(waitReleaseAmt));
        }
    }

    /**
     * fill the params if needed
     *
     * @param newParam
     * @param controlExecuteParam
     * @param controlTraceDetailInfo
     */
    private void fillAndGenerateReleaseInfoForCurrentIfNeed(List<ControlExecuteParam> newParam,
                                                            ControlExecuteParam controlExecuteParam,
                                                            ControlTraceDetailInfo controlTraceDetailInfo) {
        // 获取该单据曾经的控制记录
        List<PlanRecordInfo> currentPlanRecordInfo = controlTraceDetailInfo.getCurrentPlanRecordInfo();
        // Only records whose own bill info and match rule give this key are used, so records left
        // by other match rules on the same document are ignored.
        String groupKey = this.controlStrategyDelegate.getGroupKey(controlExecuteParam.getBillBizInfo(), controlExecuteParam.getMatchRule());
        // 按单据与匹配规则分组
        Map<String, List<PlanRecordInfo>> currentPlanRecordInfoMap = currentPlanRecordInfo.stream()
                .collect(Collectors.groupingBy(planRecordInfo -> {
                    PlanExecuteRecord planExecuteRecord = planRecordInfo.getPlanExecuteRecord();
                    BillBizInfo billBizInfo = planExecuteRecord.getBillBizInfo();
                    Long matchRuleId = planExecuteRecord.getMatchRuleId();
                    return controlStrategyDelegate.getGroupKey(billBizInfo, matchRuleId);
                }));
        List<PlanRecordInfo> currentRealPlanRecordInfo = currentPlanRecordInfoMap.getOrDefault(groupKey, Collections.emptyList());
        // 如果无记录则不需处理，直接走控制。
        if (EmptyUtil.isEmpty(currentRealPlanRecordInfo)) {
            return;
        }
        // The amount is captured before the first fill, which overwrites it with the negated,
        // capped value.
        BigDecimal originalActAmount = controlExecuteParam.getExecuteActAmount();
        // 第一条记录填充到当前参数，其余记录各生成一份拷贝参数
        fillMatchInfo(controlExecuteParam, currentRealPlanRecordInfo.get(0).getPlanExecuteRecord());
        for (int i = 1; i < currentRealPlanRecordInfo.size(); i++) {
            ControlExecuteParam copy = controlExecuteParam.copy();
            copy.setActAmount(originalActAmount, true);
            fillMatchInfo(copy, currentRealPlanRecordInfo.get(i).getPlanExecuteRecord());
            newParam.add(copy);
        }
    }

    /**
     * @return controlTraceDetailInfoMap
     */
    private Map<String, ControlTraceDetailInfo> getControlTraceDetailInfoMap() {
        Map<String, List<ControlTraceInfo>> controlTraceInfoMap = this.controlContext.getControlTraceInfoMap();
        Map<String, ControlTraceDetailInfo> controlTraceDetailInfoMap = new HashMap<>(controlTraceInfoMap.size());
        List<ControlExecuteParam> controlExecuteParamList = this.controlContext.getControlExecuteParamList();
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            String key = this.controlStrategyDelegate.getControlTraceMapKey(controlExecuteParam);
            // Parameters that share a trace key share one detail object, built from the first of
            // them.
            if (controlTraceDetailInfoMap.containsKey(key)) {
                continue;
            }
            // 后续会移除元素，所以需拷贝一份
            List<ControlTraceInfo> controlTraceInfoList = new ArrayList<>(controlTraceInfoMap.getOrDefault(key, Collections.emptyList()));
            if (EmptyUtil.isEmpty(controlTraceInfoList)) {
                continue;
            }
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            // 将该单据筛选出来
            Optional<ControlTraceInfo> first = controlTraceInfoList.stream()
                    .filter(info -> Objects.equals(info.getBillId(), billBizInfo.getBillId()))
                    .filter(info -> Objects.equals(info.getEntityType(), billBizInfo.getEntityType()))
                    .findFirst();
            ControlTraceDetailInfo controlTraceDetailInfo = new ControlTraceDetailInfo();
            // The detail is stored even when no records are found, so the key exists and the
            // caller can rely on hasCurrent and hasUpper to decide.
            controlTraceDetailInfoMap.put(key, controlTraceDetailInfo);
            // 获取该单据原曾控制记录，然后进行处理
            List<PlanExecuteRecord> executeRecordList = first.isPresent() ? first.get().getExecuteRecordList() : Collections.emptyList();
            if (EmptyUtil.isNoEmpty(executeRecordList)) {
                // 过滤删除记录以及非写入操作数据
                List<PlanRecordInfo> planRecordInfoList = executeRecordList.stream()
                        .filter(p -> !p.getDeleteStatus())
                        .filter(p -> p.getExecuteOpType() == PlanExecuteOpType.WRITE)
                        .map(PlanRecordInfo::new)
                        .collect(Collectors.toList());
                controlTraceDetailInfo.setCurrentPlanRecordInfo(planRecordInfoList);
            }
            // 处理上游的实占情况
            controlTraceInfoList.remove(first.orElse(null));
            // Each upstream trace adds one inner list, which may be empty after filtering, and the
            // upstream release walks these lists in order.
            for (int i = 0; i < controlTraceInfoList.size(); i++) {
                ControlTraceInfo controlTraceInfo = controlTraceInfoList.get(i);
                List<PlanRecordInfo> upperPlanRecordInfoList = controlTraceInfo.getExecuteRecordList().stream()
                        // 过滤删除记录以及非写入操作数据
                        .filter(p -> !p.getDeleteStatus())
                        .filter(p -> p.getExecuteOpType() == PlanExecuteOpType.WRITE)
                        .map(PlanRecordInfo::new)
                        .collect(Collectors.toList());
                controlTraceDetailInfo.addUpperPlanRecordInfo(upperPlanRecordInfoList);
            }
        }
        return controlTraceDetailInfoMap;
    }

    /**
     * 填充匹配信息
     *
     * @param controlExecuteParam
     * @param planExecuteRecord
     */
    private void fillMatchInfo(ControlExecuteParam controlExecuteParam, PlanExecuteRecord planExecuteRecord) {
        // 返还的金额取待返还金额与原控制记录未返还金额中较小的值
        BigDecimal waitReleaseAmt = controlExecuteParam.getExecuteActAmount();
        this.controlStrategyDelegate.fillMatchInfo(controlExecuteParam, planExecuteRecord);
        BigDecimal unReleaseAmt = planExecuteRecord.getUnReleaseAmt();
        waitReleaseAmt = waitReleaseAmt.compareTo(unReleaseAmt) > 0 ? unReleaseAmt : waitReleaseAmt;
        // For example, with 100 pending and 30 unreleased, the amount becomes -30. With 20
        // pending, it becomes -20.
        controlExecuteParam.setActAmount(waitReleaseAmt.negate(), true);
    }

    /**
     * 为无当前实占记录但有上游实占记录的控制参数获取匹配数据
     *
     * @param controlTraceDetailInfoMap
     * @return matchInfoMap
     */
    private Map<String, List<MatchDataResultDTO>> getMatchInfoMapIfNeed(Map<String, ControlTraceDetailInfo> controlTraceDetailInfoMap) {
        List<ControlExecuteParam> controlExecuteParamList = this.controlContext.getControlExecuteParamList();
        List<MatchDataParamDTO> matchParamDTOS = new ArrayList<>(controlExecuteParamList.size());
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            String traceMapKey = this.controlStrategyDelegate.getControlTraceMapKey(controlExecuteParam);
            // 是否存在控制执行记录
            if (!controlTraceDetailInfoMap.containsKey(traceMapKey)) {
                continue;
            }
            ControlTraceDetailInfo controlTraceDetailInfo = controlTraceDetailInfoMap.get(traceMapKey);
            // 存在当前单据控制记录或不存在上游控制记录时，无需获取匹配信息
            if (controlTraceDetailInfo.hasCurrent() || !controlTraceDetailInfo.hasUpper()) {
                continue;
            }
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            BillMatchRule matchRule = controlExecuteParam.getMatchRule();
            // 获取系统
            Long systemId = matchRule.getSystemId();
            // The system comes from the match rule's system id. Its dimension list defines which
            // dimensions the match service fills in.
            FundPlanSystem system = this.controlContext.getSystem(systemId);
            // 获取维度
            List<Dimension> dimList = system.getDimList();

            MatchDataParamDTO matchParamDTO = new MatchDataParamDTO();
            matchParamDTO.setBillBizInfo(billBizInfo);
            matchParamDTO.setFundPlanSystem(system);
            matchParamDTO.setMatchRule(matchRule);
            matchParamDTO.setDimensionList(dimList);
            matchParamDTO.setReportOrgId(controlExecuteParam.getReportOrgId());
            matchParamDTO.setUniqueId(controlExecuteParam.getUniqueId());
            ControlTime controlTime = this.controlContext.getControlTime(systemId);
            List<Long> controlReportTypes = controlTime.getControledReportTypeIds();
            // The match is restricted by report type only when the control time lists controlled
            // report types.
            if (EmptyUtil.isNoEmpty(controlReportTypes)) {
                matchParamDTO.setReportTypeIds(controlReportTypes);
            }
            matchParamDTOS.add(matchParamDTO);
        }
        if (EmptyUtil.isEmpty(matchParamDTOS)) {
            return Collections.emptyMap();
        }
        // All qualifying parameters are matched in a single call. An empty request list returns
        // early above, so the service is never called with nothing to match.
        FpmOperateResult<List<MatchDataResultDTO>> matchedData = this.controlMatchService.getMatchedData(matchParamDTOS);
        if (!matchedData.isSuccess()) {
            // A failed batch aborts the whole release, so no partial parameters are produced.
            throw new KDBizException("actual release is matched failed!");
        }
        List<MatchDataResultDTO> matchedDataDataList = matchedData.getData();
        List<String> matchErrMsgList = new ArrayList<>(4);
        // Every failed result is collected before throwing, so the exception reports all failures
        // joined by CRLF, not just the first.
        for (MatchDataResultDTO matchDataResultDTO : matchedDataDataList) {
            if (!matchDataResultDTO.isSuccess()) {
                logger.error(String.format("匹配失败，【entityIds：%s】|【errMsg：%s】", this.controlContext.getControlExecuteParamList(), matchDataResultDTO.getErrMsg()));
                matchErrMsgList.add(matchDataResultDTO.getErrMsg());
            }
        }
        if (EmptyUtil.isNoEmpty(matchErrMsgList)) {
            String errMsg = matchErrMsgList.stream().collect(Collectors.joining("\r\n"));
            throw new KDBizException(errMsg);
        }
        // Results are grouped by bill and match rule, the same key that beforeDoControl builds for
        // each upstream-only parameter.
        return matchedDataDataList.stream()
                .collect(Collectors.groupingBy(matchedDataData -> this.controlStrategyDelegate.getGroupKey(matchedDataData.getBillBizInfo(), matchedDataData.getMatchRule())));
    }
}
