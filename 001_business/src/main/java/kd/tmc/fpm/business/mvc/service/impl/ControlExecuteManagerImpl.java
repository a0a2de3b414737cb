/*
 * Two-phase plan control. prepare takes a per-bill trace lock, runs the sorted post-processors on
 * the converted parameters and picks a strategy for the context. It then validates, saves records
 * and amount deltas in a new transaction, and writes a local message inside the caller's
 * transaction. commit and rollback both go through finishWithHolding. That method reloads only
 * records still withholding, pulls in their original, release and related records, and lets the
 * matching relate manager compute amount deltas. It then writes amounts and record status in one
 * transaction, updates request state and finally deletes the local messages.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.service.DataParamFillBack;
import kd.tmc.fpm.business.mvc.service.IControlExecuteManager;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.IControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.control.factory.ControlStrategyFactory;
import kd.tmc.fpm.business.mvc.service.control.lock.ControlTraceLock;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DbRouteUtil;

/**
 * 计划控制执行管理：两阶段控制。
 * prepare 生成预扣减的计划执行记录并把金额记入编制数据的预扣减额度（新事务提交），
 * 同时在业务事务内写入本地消息；commit 把预扣减额度转为锁定/实际额度；rollback 冲回预扣减额度。
 */
public class ControlExecuteManagerImpl implements IControlExecuteManager {

    private static final Log logger = LogFactory.getLog(ControlExecuteManagerImpl.class);

    private IControlRepository controlRepository;

    private IDataSaveService dataSaveService;

    public ControlExecuteManagerImpl() {
        // Both services are resolved once per manager instance and used for every call.
        this.controlRepository = FpmServiceFactory.getBizService(IControlRepository.class);
        this.dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
    }

    @Override
    public ControlResult prepare(ControlContext context, List<ControlExcuteServiceLogParamDTO> dtos) {
        ControlResult controlResult = new ControlResult();
        // With no input, the method returns an empty result before locking or changing the
        // context.
        if (EmptyUtil.isEmpty(dtos)) {
            return controlResult;
        }
        logger.info("计划控制预处理，操作：{}，参数：{}", context.getPlanExecuteOpType(), CommonUtils.getSubListForSize(dtos, 20));
        // Copied into an ArrayList so the post-processors can change the list in place.
        List<ControlExecuteParam> controlExecuteParamList = new ArrayList<>(ConverterUtils.convertList(ControlExecuteParam.class, dtos));
        if (EmptyUtil.isEmpty(context.getEntityType())) {
            // The entity type falls back to the first parameter's bill; dtos is known to be
            // non-empty here.
            context.setEntityType(controlExecuteParamList.get(0).getBillBizInfo().getEntityType());
        }
        // Control times are loaded and post-processors registered before the lock, so only the
        // parameter processing and saving run under it.
        loadControlTimeIfNeed(context, controlExecuteParamList);
        registerPostProcessor(context);

        List<BillBizInfo> billBizInfoList = controlExecuteParamList.stream().map(ControlExecuteParam::getBillBizInfo)
                .distinct().collect(Collectors.toList());
        ControlTraceLock controlTraceLock = new ControlTraceLock(billBizInfoList);
        // If the lock is not acquired, the result only carries a message and nothing is processed.
        // release in the finally block runs only after a successful lock.
        if (!controlTraceLock.lock()) {
            controlResult.setErrMsg(ResManager.loadKDString("业务单据正在执行资金计划控制，请稍后再试。", "ControlExecuteManagerImpl_0", "tmc-fpm-business", new Object[0]));
            return controlResult;
        }
        try {
            return doPrepare(context, controlExecuteParamList);
        } finally {
            controlTraceLock.release();
        }
    }

    private ControlResult doPrepare(ControlContext context, List<ControlExecuteParam> controlExecuteParamList) {
        // The processors work on the local list; the context gets the processed list only after
        // all of them have run.
        invokeControlParamProcessor(context, controlExecuteParamList);
        context.setControlExecuteParamList(controlExecuteParamList);
        // Processing continues when only failed parameters remain, so the strategy can still
        // report those failures.
        if (EmptyUtil.isEmpty(controlExecuteParamList) && EmptyUtil.isEmpty(context.getFailedControlExecuteParamList())) {
            logger.info("没有需要控制的执行参数。。。。");
            return new ControlResult();
        }
        // beforeDoControl runs before validate, so validation sees anything it prepares.
        IControlExecuteStrategy controlExecuteStrategy = ControlStrategyFactory.getControlStrategy(context);
        controlExecuteStrategy.beforeDoControl();
        FpmOperateResult<ControlResult> validateResult = controlExecuteStrategy.validate();
        // A failed validation joins its messages with ";" and marks the control request for
        // deletion.
        if (!validateResult.isSuccess()) {
            ControlResult controlResult = new ControlResult();
            controlResult.setErrMsg(String.join(";", validateResult.getMessageList()));
            deleteControlRequestIfNeed(context);
            return controlResult;
        }
        ControlResult controlResult = validateResult.getData();
        // Validation can succeed as an operation but still return a result that carries a business
        // error, which is handled the same way.
        if (controlResult.hasError()) {
            logger.info("控制校验不通过：{}", controlResult.getErrMsg());
            deleteControlRequestIfNeed(context);
            return controlResult;
        }
        ControlUpdateInfo controlUpdateInfo = controlExecuteStrategy.handleRecord();
        // The save throws on failure, so the local message and the request update below only
        // happen after the records are committed.
        saveControlUpdateInfo(context, controlUpdateInfo);
        // 预扣减记录提交与否以业务事务中的本地消息为准
        insertLocalMessage(context, controlUpdateInfo);
        if (Objects.nonNull(context.getControlRequestUpdateRecordManager())) {
            context.getControlRequestUpdateRecordManager().updateControlRequestToConsume();
        }
        // Only withholding records are reported as successful, keyed by their bill id.
        for (PlanExecuteRecord record : controlUpdateInfo.getSavePlanExecuteRecordList()) {
            if (record.getExecuteStatus() == PlanExecuteStatus.WITHHOLDING) {
                controlResult.addSuccessExecuteRecordId(record.getBillBizInfo().getBillId(), record.getId());
            }
        }
        return controlResult;
    }

    /**
     * 加载参数所属体系尚未加载的控制执行时机
     */
    private void loadControlTimeIfNeed(ControlContext context, List<ControlExecuteParam> controlExecuteParamList) {
        // The set removes duplicate systems, and systems already loaded into the context are
        // skipped.
        Set<Long> systemIds = controlExecuteParamList.stream()
                .map(ControlExecuteParam::getSystemId)
                .filter(systemId -> !context.hasControlTime(systemId))
                .collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(systemIds)) {
            return;
        }
        context.addControlTimes(controlRepository.loadControlTimes(systemIds, true));
    }

    /**
     * 控制所需的执行参数后置处理器（上下文已带有匹配所需的处理器）
     */
    private void registerPostProcessor(ControlContext context) {
        // Registration is deduplicated by class, so calling prepare again on the same context adds
        // no duplicates; run order comes from getOrder.
        context.addControlExecuteParamPostProcessor(new ControlTimeCheckProcessor());
        context.addControlExecuteParamPostProcessor(new RequestIdTimeOutMakDeletePostProcessor());
        context.addControlExecuteParamPostProcessor(new ReportOrgEnableDatePostProcessor());
        context.addControlExecuteParamPostProcessor(new ZeroFilterPostProcessor());
        context.addControlExecuteParamPostProcessor(new SubjectCheckPostProcessorImpl());
        context.addControlExecuteParamPostProcessor(new ControlTraceIdProcessPostProcessor());
        context.addControlExecuteParamPostProcessor(new ControlTraceFillBackProcessor());
    }

    private void invokeControlParamProcessor(ControlContext context, List<ControlExecuteParam> controlExecuteParamList) {
        List<IControlExecuteParamPostProcessor> postProcessorList = context.getControlExecuteParamPostProcessorList();
        // Sorts the context's own list in place. List.sort is stable, so processors with equal
        // order keep their insertion order.
        postProcessorList.sort(Comparator.comparing(IControlExecuteParamPostProcessor::getOrder));
        for (IControlExecuteParamPostProcessor postProcessor : postProcessorList) {
            logger.info("执行参数后置处理：{}，处理前参数个数：{}", postProcessor.getName(), controlExecuteParamList.size());
            postProcessor.postProcess(context, controlExecuteParamList);
        }
    }

    private void deleteControlRequestIfNeed(ControlContext context) {
        if (Objects.nonNull(context.getControlRequestUpdateRecordManager())) {
            context.getControlRequestUpdateRecordManager().updateControlRequestToDelete();
        }
    }

    /**
     * 新事务中保存执行记录并把金额差量记入编制数据的预扣减额度，使并发的控制请求立即可见
     */
    private void saveControlUpdateInfo(ControlContext context, ControlUpdateInfo controlUpdateInfo) {
        // Runs in a new transaction so the withholding amounts are committed at once, whatever
        // happens to the caller's transaction.
        FpmOperateResult<Object> result = CommonUtils.processInNewTransaction(() -> {
            List<PlanExecuteRecord> records = controlUpdateInfo.getAllPlanExecuteRecordList();
            if (EmptyUtil.isNoEmpty(records)) {
                controlRepository.savePlanExecuteRecord(records);
            }
            List<ControlAmountCache.AmountInfo> amountInfoList = controlUpdateInfo.getUpdateAmountInfoList();
            if (EmptyUtil.isNoEmpty(amountInfoList)) {
                // Binds the actual difference, then the lock difference, then the report data id,
                // in the order the statement's parameters expect.
                dataSaveService.updateAndCheckResult(IDataSaveService.Constants.CONTROL_ACT_HOLD_REPORT_DATA_UPDATE, amountInfoList, (t, d) -> {
                    d.add(t.getActDiffAmt());
                    d.add(t.getLockDiffAmt());
                    d.add(t.getReportDataId());
                });
            }
            return FpmOperateResult.success();
        });
        // On failure the control request is marked for deletion and the joined messages are thrown
        // as a business exception.
        if (!result.isSuccess()) {
            deleteControlRequestIfNeed(context);
            throw new KDBizException(String.join(";", result.getMessageList()));
        }
    }

    private void insertLocalMessage(ControlContext context, ControlUpdateInfo controlUpdateInfo) {
        // Only withholding record ids need a local message. If there are none, nothing is written.
        List<Long> recordIds = controlUpdateInfo.getSavePlanExecuteRecordList().stream()
                .filter(record -> record.getExecuteStatus() == PlanExecuteStatus.WITHHOLDING)
                .map(PlanExecuteRecord::getId)
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(recordIds)) {
            return;
        }
        // The context's route key is used when set; otherwise it is derived from the entity type.
        String routeKey = EmptyUtil.isNoEmpty(context.getDbRouteKey()) ? context.getDbRouteKey() : DbRouteUtil.getDbRouteKey(context.getEntityType());
        ControlLocalMessageManager.getInstance().insertLocalTXRecord(routeKey, context.getEntityType(), recordIds);
    }

    /**
     * 确认：预扣减记录转为成功，预扣减额度转为锁定、实际额度，并处理其关联记录（如取消时删除原记录）
     */
    @Override
    public void commit(List<Long> result) {
        finishWithHolding(result, true);
    }

    /**
     * 回滚：预扣减记录置为失败并删除，冲回其预扣减额度，关联的预扣减记录一并失败
     */
    @Override
    public void rollback(List<Long> param) {
        finishWithHolding(param, false);
    }

    /**
     * 结束预扣减记录：confirm 为 true 时确认，否则回滚
     */
    private void finishWithHolding(List<Long> recordIds, boolean confirm) {
        // Records that are no longer withholding are filtered out, so repeating commit or rollback
        // for the same ids does nothing.
        List<PlanExecuteRecord> records = loadWithHoldingRecords(recordIds);
        if (EmptyUtil.isEmpty(records)) {
            return;
        }
        ControlUpdateInfo controlUpdateInfo = new ControlUpdateInfo();
        ControlAmountCache controlAmountCache = new ControlAmountCache();
        Map<Long, ReportData> reportDataMap = new LinkedHashMap<>(32);
        // Related records are loaded before processing, and their report data is collected, so the
        // manager can adjust amounts on every record involved.
        Map<Long, PlanExecuteRecord> planExecuteRecordMap = loadRelateRecordMap(records);
        planExecuteRecordMap.values().forEach(r -> collectReportData(r, reportDataMap));
        // The confirm flag picks the plain relate manager, while rollback uses its rollback
        // subclass.
        RelateExecutePlanRecordManager manager = confirm
                ? new RelateExecutePlanRecordManager(controlUpdateInfo, controlAmountCache, planExecuteRecordMap, reportDataMap)
                : new RollBackRelateExecutePlanRecordManager(controlUpdateInfo, controlAmountCache, planExecuteRecordMap, reportDataMap);
        for (PlanExecuteRecord record : records) {
            // 已作为其他记录的关联记录处理过的不再重复处理
            if (!controlUpdateInfo.addUpdatePlanExecuteRecord(record)) {
                continue;
            }
            record.setExecuteStatus(confirm ? PlanExecuteStatus.SUCCESSFUL : PlanExecuteStatus.FAILURE);
            if (!confirm) {
                // Rolled-back records are also flagged as deleted.
                record.setDeleteStatus(Boolean.TRUE);
            }
            collectReportData(record, reportDataMap);
            // The holding amount is consumed before relation processing, so process sees the
            // amounts already moved.
            manager.consumerHoldingAmt(record);
            manager.process(record);
        }
        // Amount updates and record status updates share one transaction, so a failed conditional
        // update undoes the amount changes too.
        FpmOperateResult<Object> operateResult = CommonUtils.processInTransaction(() -> {
            // Rollback binds three values (lock diff, act diff, id) and confirm binds five, so
            // each SQL constant must expect its own count.
            updateReportDataAmount(confirm ? IDataSaveService.Constants.CONTROL_OCCUPY_CONFIRM_REPORT_DATA_UPDATE
                    : IDataSaveService.Constants.CONTROL_ROLLBACK_REPORT_DATA_UPDATE, controlAmountCache, reportDataMap, (t, d) -> {
                d.add(t.getLockDiffAmt());
                d.add(t.getActDiffAmt());
                if (confirm) {
                    // 确认时锁定、实际额度增加，预扣减额度冲回
                    d.add(t.getLockDiffAmt());
                    d.add(t.getActDiffAmt());
                }
                d.add(t.getReportDataId());
            });
            updatePlanExecuteRecord(controlUpdateInfo.getUpdatePlanExecuteRecordList(), confirm);
            return FpmOperateResult.success();
        });
        if (!operateResult.isSuccess()) {
            throw new KDBizException(String.join(";", operateResult.getMessageList()));
        }
        // Runs after the transaction commits: confirm marks each distinct request as consumed, and
        // rollback removes its update record when needed.
        records.stream().map(PlanExecuteRecord::getRequestId).filter(EmptyUtil::isNoEmpty).distinct()
                .forEach(confirm ? ControlRequestUpdateRecordManager::updateConsumed : ControlRequestUpdateRecordManager::deleteControlUpdateRecordInfoIfNeed);
        // Local messages are deleted last, only after the database work has succeeded.
        deleteLocalMessage(records);
    }

    /**
     * 加载仍处于预扣减、未删除状态的记录，已确认或已回滚的记录不再处理
     */
    private List<PlanExecuteRecord> loadWithHoldingRecords(List<Long> recordIds) {
        if (EmptyUtil.isEmpty(recordIds)) {
            return new ArrayList<>(0);
        }
        // Null and duplicate ids are removed. Example: [1, 2, 2, null] becomes [1, 2]; if record 2
        // is already SUCCESSFUL it is then dropped by the status filter.
        List<Long> ids = recordIds.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
        if (EmptyUtil.isEmpty(ids)) {
            return new ArrayList<>(0);
        }
        return controlRepository.loadPlanExecuteRecords(ids).stream()
                .filter(record -> record.getExecuteStatus() == PlanExecuteStatus.WITHHOLDING)
                .filter(record -> !Boolean.TRUE.equals(record.getDeleteStatus()))
                .collect(Collectors.toList());
    }

    /**
     * 待处理记录及其原记录、关联记录、原记录的释放记录
     */
    private Map<Long, PlanExecuteRecord> loadRelateRecordMap(List<PlanExecuteRecord> records) {
        // Keyed by id with the first record winning; insertion order keeps the records being
        // processed first.
        Map<Long, PlanExecuteRecord> recordMap = records.stream()
                .collect(Collectors.toMap(PlanExecuteRecord::getId, Function.identity(), (a, b) -> a, LinkedHashMap::new));
        // Originals already present among the records being processed are not loaded again.
        List<Long> originalRecordIds = records.stream().map(PlanExecuteRecord::getOriginalRecordId)
                .filter(EmptyUtil::isNoEmpty)
                .filter(id -> !recordMap.containsKey(id))
                .distinct().collect(Collectors.toList());
        List<PlanExecuteRecord> originalRecords = EmptyUtil.isEmpty(originalRecordIds) ? new ArrayList<>(0)
                : controlRepository.loadPlanExecuteRecords(originalRecordIds);
        originalRecords.forEach(record -> recordMap.putIfAbsent(record.getId(), record));
        // 原记录所属单据上的其他记录（原记录的释放记录等）
        if (EmptyUtil.isNoEmpty(originalRecords)) {
            // Loads records on the originals' bills, entity types and systems, and keeps those not
            // deleted that point back to one of the originals.
            Set<Long> billIds = originalRecords.stream().map(r -> r.getBillBizInfo().getBillId()).collect(Collectors.toSet());
            Set<String> entityTypes = originalRecords.stream().map(r -> r.getBillBizInfo().getEntityType()).collect(Collectors.toSet());
            Set<Long> systemIds = originalRecords.stream().map(PlanExecuteRecord::getSystemId).collect(Collectors.toSet());
            Set<Long> originalIdSet = originalRecords.stream().map(PlanExecuteRecord::getId).collect(Collectors.toSet());
            controlRepository.loadPlanExecuteRecordBySystem(billIds, entityTypes, systemIds).stream()
                    .filter(r -> originalIdSet.contains(r.getOriginalRecordId()))
                    .filter(r -> !Boolean.TRUE.equals(r.getDeleteStatus()))
                    .forEach(r -> recordMap.putIfAbsent(r.getId(), r));
        }
        // Related records are looked up for every id collected so far, including originals and
        // their release records.
        List<Long> relateIds = new ArrayList<>(recordMap.keySet());
        controlRepository.loadRelatePlanExecuteRecord(relateIds).forEach(r -> recordMap.putIfAbsent(r.getId(), r));
        // 没有匹配数据的记录以空列表参与额度处理
        recordMap.values().stream().filter(r -> Objects.isNull(r.getMatchedReportDataList()))
                .forEach(r -> r.setMatchedReportDataList(new ArrayList<>(0)));
        return recordMap;
    }

    private void collectReportData(PlanExecuteRecord record, Map<Long, ReportData> reportDataMap) {
        List<ReportData> matchedReportDataList = record.getMatchedReportDataList();
        if (EmptyUtil.isEmpty(matchedReportDataList)) {
            return;
        }
        // Null entries are skipped, and the first report data per id wins.
        matchedReportDataList.stream().filter(Objects::nonNull).forEach(rd -> reportDataMap.putIfAbsent(rd.getId(), rd));
    }

    /**
     * 把匹配数据上的金额差量按关联关系推算到上级数据后写回编制数据
     */
    private void updateReportDataAmount(IDataSaveService.Constants sql, ControlAmountCache controlAmountCache,
                                        Map<Long, ReportData> reportDataMap,
                                        DataParamFillBack<ControlAmountCache.AmountInfo, List<Object>> fillBack) {
        List<ControlAmountCache.AmountInfo> updateData = controlAmountCache.getUpdateData();
        // An empty cache means no amounts changed, so no statement is run.
        if (EmptyUtil.isEmpty(updateData)) {
            return;
        }
        Set<Long> updateIds = updateData.stream().map(ControlAmountCache.AmountInfo::getReportDataId).collect(Collectors.toSet());
        List<ReportData> sourceReportDataList = reportDataMap.values().stream()
                .filter(rd -> updateIds.contains(rd.getId()))
                .collect(Collectors.toList());
        RelateReportDataDiffManager diffManager = new RelateReportDataDiffManager(sourceReportDataList, updateData);
        // Recalculated graph amounts take precedence; source amounts whose ids the graph did not
        // return are appended unchanged. Example: updates for 10 and 11 with a graph result for 10
        // and parent 1 give the list 10, 1, 11.
        List<ControlAmountCache.AmountInfo> amountInfoList = new ArrayList<>(diffManager.getReCalculateDagControlAmountCache().getUpdateData());
        Set<Long> dagIds = amountInfoList.stream().map(ControlAmountCache.AmountInfo::getReportDataId).collect(Collectors.toSet());
        updateData.stream().filter(a -> !dagIds.contains(a.getReportDataId())).forEach(amountInfoList::add);
        logger.info("更新编制数据金额：{}", CommonUtils.getSubListForSize(amountInfoList, 20));
        dataSaveService.updateAndCheckResult(sql, amountInfoList, fillBack);
    }

    /**
     * 按记录处理前的状态做条件更新，记录已被其他请求改动时更新失败并回滚
     */
    private void updatePlanExecuteRecord(List<PlanExecuteRecord> records, boolean updateRelation) {
        // Only records whose status or delete flag changed are written, with a null delete flag
        // counted as false.
        List<PlanExecuteRecord> statusChangedRecords = records.stream()
                .filter(r -> r.getExecuteStatus() != r.getOriginalExecuteStatus()
                        || !Objects.equals(Boolean.TRUE.equals(r.getDeleteStatus()), Boolean.TRUE.equals(r.getOriginalDeleteStatus())))
                .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(statusChangedRecords)) {
            // The new values come first and the original status and delete flag last, so the
            // update matches only if the row still holds the state it was loaded with.
            dataSaveService.updateAndCheckResult(IDataSaveService.Constants.CONTROL_PLAN_EXECUTE_RECORD_UPDATE, statusChangedRecords, (t, d) -> {
                d.add(CommonUtils.getBooleanStringValue(t.getDeleteStatus()));
                d.add(t.getExecuteStatus().getValue());
                d.add(t.getId());
                d.add(t.getOriginalExecuteStatus().getValue());
                d.add(CommonUtils.getBooleanStringValue(t.getOriginalDeleteStatus()));
            });
        }
        // Relation ids are written only on confirm, since commit passes true here.
        if (!updateRelation || EmptyUtil.isEmpty(records)) {
            return;
        }
        dataSaveService.updateAndCheckResult(IDataSaveService.Constants.CONTROL_PLAN_EXECUTE_RECORD_E_UPDATE, records, (t, d) -> {
            // A null relate or original id is stored as 0.
            d.add(CommonUtils.getValueOrDefault(t.getRelateRecordId(), 0L));
            d.add(CommonUtils.getValueOrDefault(t.getOriginalRecordId(), 0L));
            d.add(t.getId());
        });
    }

    private void deleteLocalMessage(List<PlanExecuteRecord> records) {
        // Record ids are grouped by route key so each data route gets a single delete call.
        Map<String, List<Long>> routeRecordIdMap = new HashMap<>(4);
        for (PlanExecuteRecord record : records) {
            String routeKey = EmptyUtil.isNoEmpty(record.getDbRouteKey()) ? record.getDbRouteKey()
                    : DbRouteUtil.getDbRouteKey(record.getBillBizInfo().getEntityType());
            routeRecordIdMap.computeIfAbsent(routeKey, k -> new ArrayList<>(8)).add(record.getId());
        }
        ControlLocalMessageManager localMessageManager = ControlLocalMessageManager.getInstance();
        routeRecordIdMap.forEach(localMessageManager::deleteLocalTxRecord);
    }
}
