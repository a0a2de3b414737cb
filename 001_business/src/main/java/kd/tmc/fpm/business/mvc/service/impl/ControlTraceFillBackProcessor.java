/*
 * Prepares a control context by loading, for each distinct bill and system pair in the parameter
 * list, the control trace infos and their plan execute records. It then builds a
 * ControlAmountCache from them, rolls back the amounts of withholding records that no local
 * message backs, and computes the unreleased amount of each surviving write. postProcess runs
 * these steps in a fixed order and stores the trace map and the cache on the ControlContext.
 * Records with the same id are collapsed into one shared instance across all traces, so marking a
 * record deleted or setting its unreleased amount is seen wherever that record appears.
 * Rolled-back records are chosen by a predicate that checks local messages per database route key
 * and walks relate-record chains, and their held amounts are reversed through recursive
 * relate-record handling.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.RecordWithoutHoldingInfo;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.IControlTraceService;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DbRouteUtil;

public class ControlTraceFillBackProcessor implements IControlExecuteParamPostProcessor {

    private static final Log logger = LogFactory.getLog(ControlTraceFillBackProcessor.class);

    /**
     * Resolved from FpmServiceFactory when the processor is constructed; only getControlTraceInfo
     * uses it, to load traces.
     */
    private IControlTraceService controlTraceService = FpmServiceFactory.getBizService(IControlTraceService.class);

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        logger.info("查询控制链路信息。。。。。");
        Map<String, List<ControlTraceInfo>> controlTraceInfoMap = getControlTraceInfo(controlContext, controlExecuteParamList);

        logger.info("根据链路信息初始化金额缓存。。。。。");
        ControlAmountCache controlAmountCache = getControlAmountCache(controlTraceInfoMap);

        logger.info("合并链路上的释放金额到对应的预占或实占的未释放金额。。。。");
        // The cache must be built before this merge: getControlAmountCache marks failed
        // withholding records deleted, and the merge skips deleted records, so running the merge
        // first would count their amounts in unreleased totals.
        mergeReleaseAmtToWriteRecord(controlTraceInfoMap);

        controlContext.setControlTraceInfoMap(controlTraceInfoMap);
        controlContext.setControlAmountCache(controlAmountCache);
    }

    /**
     * Runs the per-list merge on each trace's record list; a record shared by several traces is
     * recomputed each time, and because the merge overwrites the amount rather than adding to it,
     * repeating it on the same list gives the same value.
     */
    private void mergeReleaseAmtToWriteRecord(Map<String, List<ControlTraceInfo>> controlTraceInfoMap) {
        for (List<ControlTraceInfo> controlTraceInfoList : controlTraceInfoMap.values()) {
            for (ControlTraceInfo traceInfo : controlTraceInfoList) {
                List<PlanExecuteRecord> executeRecordList = traceInfo.getExecuteRecordList();
                if (EmptyUtil.isEmpty(executeRecordList)) {
                    continue;
                }
                mergeReleaseAmtToWriteRecord(executeRecordList);
            }

        }
    }

    /**
     * Only successful or holding, non-deleted records take part. A pre-occupy write's unreleased
     * amount becomes its actAmount plus the actAmount of every pre-occupy release whose
     * originalRecordId is its id, and plain writes and releases are paired the same way; for
     * example a write of 100 with releases of -30 and -20 gets 50, and a write with no releases
     * keeps 100.
     */
    private void mergeReleaseAmtToWriteRecord(List<PlanExecuteRecord> executeRecordList) {
        Map<PlanExecuteOpType, List<PlanExecuteRecord>> planExecuteOpTypeListMap = executeRecordList.stream()
                .filter(p -> p.getExecuteStatus().isSuccessOrHolding())
                .filter(p -> !p.getDeleteStatus())
                .collect(Collectors.groupingBy(PlanExecuteRecord::getExecuteOpType));
        List<PlanExecuteRecord> occupyPlanExecuteRecords = planExecuteOpTypeListMap.getOrDefault(PlanExecuteOpType.PRE_OCCUPY_WRITE, Collections.emptyList());
        occupyPlanExecuteRecords.stream().forEach(p -> p.setUnReleaseAmt(p.getActAmount()));
        List<PlanExecuteRecord> occupyReleasePlanExecuteRecords = planExecuteOpTypeListMap.getOrDefault(PlanExecuteOpType.PRE_OCCUPY_RELEASE, Collections.emptyList());
        // groupingBy rejects a null key with NullPointerException, so every release in the list
        // needs an originalRecordId; the same holds for the plain releases grouped below.
        Map<Long, List<PlanExecuteRecord>> occupyReleasedRecordMap = occupyReleasePlanExecuteRecords.stream().collect(Collectors.groupingBy(PlanExecuteRecord::getOriginalRecordId));
        occupyPlanExecuteRecords.stream().forEach(planExecuteRecord -> {
            BigDecimal releaseAmt = occupyReleasedRecordMap.getOrDefault(planExecuteRecord.getId(), Collections.emptyList())
                    .stream().map(PlanExecuteRecord::getActAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            planExecuteRecord.setUnReleaseAmt(planExecuteRecord.getActAmount().add(releaseAmt));
        });


        List<PlanExecuteRecord> planExecuteRecords = planExecuteOpTypeListMap.getOrDefault(PlanExecuteOpType.WRITE, Collections.emptyList());
        List<PlanExecuteRecord> releasePlanExecuteRecords = planExecuteOpTypeListMap.getOrDefault(PlanExecuteOpType.RELEASE, Collections.emptyList());
        Map<Long, List<PlanExecuteRecord>> releasedRecordMap = releasePlanExecuteRecords.stream().collect(Collectors.groupingBy(PlanExecuteRecord::getOriginalRecordId));
        planExecuteRecords.stream().forEach(planExecuteRecord -> {
            BigDecimal releaseAmt = releasedRecordMap.getOrDefault(planExecuteRecord.getId(), Collections.emptyList())
                    .stream().map(PlanExecuteRecord::getActAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            planExecuteRecord.setUnReleaseAmt(planExecuteRecord.getActAmount().add(releaseAmt));
        });
    }

    /**
     * Initialises the cache from every trace that has a record list, then gathers the distinct
     * records of all traces into one list, and both the error filter and the rollback consumer are
     * built from that list. The second pass applies the consumer only to distinct records that
     * pass the filter and are WITHHOLDING, so each such record is rolled back once even when it
     * sits in several traces.
     */
    private ControlAmountCache getControlAmountCache(Map<String, List<ControlTraceInfo>> controlTraceInfoMap) {
        ControlAmountCache controlAmountCache = new ControlAmountCache();
        for (List<ControlTraceInfo> controlTraceInfoList : controlTraceInfoMap.values()) {
            for (ControlTraceInfo controlTraceInfo : controlTraceInfoList) {
                if (controlTraceInfo.getExecuteRecordList() != null) {
                    controlAmountCache.init(controlTraceInfo);
                }
            }
        }

        List<PlanExecuteRecord> planExecuteRecordList = controlTraceInfoMap.values().stream().filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(ControlTraceInfo::getExecuteRecordList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());

        Predicate<PlanExecuteRecord> errorRecordFilter = getErrorRecordFilter(planExecuteRecordList);
        Consumer<PlanExecuteRecord> withoutHoldingConsumer = getWithoutHoldingConsumer(controlAmountCache, planExecuteRecordList);

        controlTraceInfoMap.values().stream().filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(ControlTraceInfo::getExecuteRecordList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .distinct()
                .filter(errorRecordFilter::test)
                .filter(planExecuteRecord -> planExecuteRecord.getExecuteStatus() == PlanExecuteStatus.WITHHOLDING)
                .forEach(withoutHoldingConsumer::accept);
        return controlAmountCache;
    }

    /**
     * Builds the test that selects records to roll back, and rejects every record when the list is
     * empty. Otherwise it asks ControlLocalMessageManager, once per database route key, whether a
     * local message exists for each holding record that has no relate record id. Before grouping,
     * it fills a missing route key from the bill's entity type, which changes the record itself.
     */
    private Predicate<PlanExecuteRecord> getErrorRecordFilter(List<PlanExecuteRecord> planExecuteRecordList) {
        if (EmptyUtil.isEmpty(planExecuteRecordList)) {
            return planExecuteRecord -> false;
        }

        Map<String, List<Long>> groupDbRouteKeyRecordIdMap = planExecuteRecordList.stream()
                .filter(p -> p.getExecuteStatus().isHolding() && EmptyUtil.isEmpty(p.getRelateRecordId()))
                .map(p -> {
                    if (EmptyUtil.isEmpty(p.getDbRouteKey())) {
                        p.setDbRouteKey(DbRouteUtil.getDbRouteKey(p.getBillBizInfo().getEntityType()));
                    }
                    return p;
                })
                .collect(Collectors.groupingBy(PlanExecuteRecord::getDbRouteKey, Collectors.mapping(PlanExecuteRecord::getId, Collectors.toList())));

        ControlLocalMessageManager controlLocalMessageManager = ControlLocalMessageManager.getInstance();
        // Holds the exists answers keyed by record id; ids that were never queried read as false
        // below.
        Map<Long, Boolean> booleanMap = new HashMap<>(planExecuteRecordList.size());
        for (Map.Entry<String, List<Long>> entry : groupDbRouteKeyRecordIdMap.entrySet()) {
            booleanMap.putAll(controlLocalMessageManager.exists(entry.getKey(), entry.getValue()));
        }

        // toMap has no merge function and would throw IllegalStateException on a repeated id; the
        // list is distinct, and distinctPlanExecuteRecord has already collapsed each id to one
        // instance.
        Map<Long, PlanExecuteRecord> executeRecordMap = planExecuteRecordList.stream()
                .collect(Collectors.toMap(PlanExecuteRecord::getId, Function.identity()));
        // A record is rejected when a local message exists for it, or for any record reached by
        // following relateRecordId links through the loaded records; the walk accepts once a link
        // points outside the list. For example, with C relating to B and B relating to A, C is
        // rejected if A's message exists, and accepted if A is not loaded and neither B nor C has
        // a message.
        return p -> {
            if (booleanMap.getOrDefault(p.getId(), Boolean.FALSE)) {
                return false;
            }

            Long relateRecordId = p.getRelateRecordId();
            if (EmptyUtil.isEmpty(relateRecordId)) {
                // The flag is already known to be false at this point, so a record without a
                // relate id is accepted.
                return !booleanMap.getOrDefault(p.getId(), Boolean.FALSE);
            }

            PlanExecuteRecord planExecuteRecord;
            while (Objects.nonNull(planExecuteRecord = executeRecordMap.get(relateRecordId))) {
                if (booleanMap.getOrDefault(planExecuteRecord.getId(), Boolean.FALSE)) {
                    return false;
                }
                relateRecordId = planExecuteRecord.getRelateRecordId();
            }
            return true;

        };
    }

    /**
     * Returns the rollback action for one failed withholding record. planExecuteRecordMap keeps
     * the first record for a repeated id, and relateRecordMap lists the records whose
     * relateRecordId points at a given id. The record is marked deleted and flagged for update.
     * Amounts held by records related to it, directly or through further links, are applied with
     * negate false, and its own held amounts with negate true. If its original record is loaded,
     * the records related to that original are processed the same way.
     */
    private Consumer<PlanExecuteRecord> getWithoutHoldingConsumer(ControlAmountCache controlAmountCache, List<PlanExecuteRecord> planExecuteRecordList) {
        Map<Long, PlanExecuteRecord> planExecuteRecordMap = planExecuteRecordList.stream()
                .collect(Collectors.toMap(PlanExecuteRecord::getId, Function.identity(), (a, b) -> a));
        Map<Long, List<PlanExecuteRecord>> relateRecordMap = planExecuteRecordList.stream()
                .filter(p -> EmptyUtil.isNoEmpty(p.getRelateRecordId()))
                .collect(Collectors.groupingBy(PlanExecuteRecord::getRelateRecordId));

        return planExecuteRecord -> {
            planExecuteRecord.setDeleteStatus(Boolean.TRUE);
            planExecuteRecord.markUpdate();
            // 处理关联记录
            processRelateRecord(controlAmountCache, relateRecordMap, planExecuteRecord);
            // 扣减占用的金额
            doProcessFailHoldingAmt(controlAmountCache, planExecuteRecord, true);

            Long originalRecordId = planExecuteRecord.getOriginalRecordId();
            if (EmptyUtil.isNoEmpty(originalRecordId)) {
                PlanExecuteRecord originalPlanExecuteRecord = planExecuteRecordMap.get(originalRecordId);
                // An original record absent from the loaded set is skipped.
                if (originalPlanExecuteRecord != null) {
                    processRelateRecord(controlAmountCache, relateRecordMap, originalPlanExecuteRecord);
                }
            }
        };
    }

    /**
     * Applies each without-holding entry to the cache by report data id. holdActAmt goes to the
     * actual amount and holdLockAmt to the locked amount, each first passed through
     * CommonUtils.getNegativeValueIfNeed with the negate flag, and values that EmptyUtil reports
     * as empty are skipped. A record with no entries changes nothing.
     */
    private void doProcessFailHoldingAmt(ControlAmountCache controlAmountCache, PlanExecuteRecord planExecuteRecord, boolean negate) {
        List<RecordWithoutHoldingInfo> recordWithoutHoldingInfoList = planExecuteRecord.getRecordWithoutHoldingInfoList();
        if (EmptyUtil.isEmpty(recordWithoutHoldingInfoList)) {
            return;
        }

        for (RecordWithoutHoldingInfo info : recordWithoutHoldingInfoList) {
            BigDecimal holdActAmt = CommonUtils.getNegativeValueIfNeed(info.getHoldActAmt(), negate);
            if (EmptyUtil.isNoEmpty(holdActAmt)) {
                controlAmountCache.updateActAmount(info.getReportDataId(), holdActAmt);
            }

            BigDecimal holdLockAmt = CommonUtils.getNegativeValueIfNeed(info.getHoldLockAmt(), negate);
            if (EmptyUtil.isNoEmpty(holdLockAmt)) {
                controlAmountCache.updateLockAmount(info.getReportDataId(), holdLockAmt);
            }
        }
    }

    /**
     * Walks the relate tree below planExecuteRecord depth first: each record whose relateRecordId
     * is this id has its held amounts applied without negation, then its own related records are
     * handled in turn. The starting record's own amounts are not touched here.
     */
    private void processRelateRecord(ControlAmountCache controlAmountCache, Map<Long, List<PlanExecuteRecord>> relateRecordMap, PlanExecuteRecord planExecuteRecord) {
        Long id = planExecuteRecord.getId();
        List<PlanExecuteRecord> relateRecordList = relateRecordMap.getOrDefault(id, Collections.emptyList());
        if (EmptyUtil.isEmpty(relateRecordList)) {
            return;
        }
        for (PlanExecuteRecord relateRecord : relateRecordList) {
            doProcessFailHoldingAmt(controlAmountCache, relateRecord, false);
            processRelateRecord(controlAmountCache, relateRecordMap, relateRecord);
        }
    }

    /**
     * Keys traces by billId#systemId, so bill 1001 and system 7 give "1001#7"; computeIfAbsent
     * makes parameters with the same key share one service call and one list. planExecuteRecordMap
     * spans all keys, so a record loaded under two bills ends up as one shared instance. A null
     * bill id or system id fails on toString.
     */
    private Map<String, List<ControlTraceInfo>> getControlTraceInfo(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        Map<String, List<ControlTraceInfo>> controlTraceInfoMap = new HashMap<>(controlExecuteParamList.size());
        Map<Long, PlanExecuteRecord> planExecuteRecordMap = new HashMap<>(16);
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            Long systemId = controlExecuteParam.getSystemId();
            String key = String.join("#", billBizInfo.getBillId().toString(), systemId.toString());
            controlTraceInfoMap.computeIfAbsent(key, k -> {
                List<ControlTraceInfo> controlTraceInfos = controlTraceService.getControlTraceInfo(billBizInfo, systemId, getPlanExecuteRecordPredicate(controlContext, billBizInfo));
                distinctPlanExecuteRecord(controlTraceInfos, planExecuteRecordMap);
                return controlTraceInfos;
            });
        }
        return controlTraceInfoMap;
    }

    /**
     * Replaces each trace's record list with a new list in which every record is the first
     * instance seen for its id in planExecuteRecordMap. Null or empty lists are left as they are.
     */
    private void distinctPlanExecuteRecord(List<ControlTraceInfo> controlTraceInfos, Map<Long, PlanExecuteRecord> planExecuteRecordMap) {
        for (ControlTraceInfo controlTraceInfo : controlTraceInfos) {
            List<PlanExecuteRecord> executeRecordList = controlTraceInfo.getExecuteRecordList();
            if (EmptyUtil.isEmpty(executeRecordList)) {
                continue;
            }

            List<PlanExecuteRecord> planExecuteRecords = executeRecordList.stream().map(planExecuteRecord ->
                    planExecuteRecordMap.computeIfAbsent(planExecuteRecord.getId(), k -> planExecuteRecord)).collect(Collectors.toList());

            controlTraceInfo.setExecuteRecordList(planExecuteRecords);
        }
    }

    /**
     * Returns a copy of the traces without those whose entity type and bill id both match the
     * given bill; the input list is not changed.
     */
    private List<ControlTraceInfo> getUpperControlTraceInfos(List<ControlTraceInfo> controlTraceInfos, BillBizInfo billBizInfo) {
        List<ControlTraceInfo> controlTraceInfoList = new ArrayList<>(controlTraceInfos);
        controlTraceInfoList.removeIf(controlTraceInfo ->
                Objects.equals(controlTraceInfo.getEntityType(), billBizInfo.getEntityType()) &&
                Objects.equals(controlTraceInfo.getBillId(), billBizInfo.getBillId())
        );
        return controlTraceInfoList;
    }


    /**
     * Looks only at the first trace in the list and returns true when it belongs to the given
     * bill; a null or empty list gives false.
     */
    private boolean hasCurrent(List<ControlTraceInfo> controlTraceInfos, BillBizInfo billBizInfo) {
        if (EmptyUtil.isEmpty(controlTraceInfos)) {
            return false;
        }
        ControlTraceInfo controlTraceInfo = controlTraceInfos.get(0);
        return
                Objects.equals(controlTraceInfo.getEntityType(), billBizInfo.getEntityType()) &&
                        Objects.equals(controlTraceInfo.getBillId(), billBizInfo.getBillId());
    }


    /**
     * Record filter handed to the trace service. For a bill that is not multi-source, a record
     * must carry the context's current trace id for that bill, and two nulls count as equal. In
     * every case only SUCCESSFUL or WITHHOLDING records pass, and all other statuses are rejected.
     */
    private Predicate<PlanExecuteRecord> getPlanExecuteRecordPredicate(ControlContext controlContext, BillBizInfo billBizInfo) {
        return planExecuteRecord -> {
            Long controlTraceId = planExecuteRecord.getControlTraceId();
            Long currentTraceId = controlContext.getControlTraceId(billBizInfo.getBillId());

            if (!controlContext.isMultiSource(billBizInfo.getBillId())){
                if (!Objects.equals(controlTraceId, currentTraceId)) {
                    return false;
                }
            }

            if (planExecuteRecord.getExecuteStatus() == PlanExecuteStatus.SUCCESSFUL) {
                return true;
            }

            if (planExecuteRecord.getExecuteStatus() == PlanExecuteStatus.WITHHOLDING) {
                return true;
            }
            return false;
        };
    }

    /**
     * Ordering value for this post-processor; ControlTraceIdProcessPostProcessor, which puts the
     * ControlTraceManager on the context, returns 15.
     */
    @Override
    public int getOrder() {
        return 20;
    }
}
