/*
 * Re-executes plan control for business bills flagged by a bill-comparison inspection and records
 * a repair log with per-record details. Each repair info is processed in its own new transaction.
 * Control is prepared, the log status is updated and the execute records are committed. Commit
 * listeners then either roll the records back in a separate transaction or fill the detail list
 * once the transaction commits. After all infos are handled, the accumulated repair record and
 * details are saved in one more transaction. Record, details and failed-bill map are created once
 * per instance, so repeated calls on the same instance accumulate into one repair record.
 */
package kd.tmc.fpm.business.mvc.service.inspection.repair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionTargetType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.inspection.ControlRepairInfo;
import kd.tmc.fpm.business.domain.model.inspection.log.RepairRecord;
import kd.tmc.fpm.business.domain.model.inspection.log.RepairRecordDetail;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IControlExecuteManager;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.impl.ControlExecuteManagerImpl;
import kd.tmc.fpm.business.mvc.service.inspection.context.RepairContext;
import kd.tmc.fpm.business.service.rpc.helper.GenerateControlExecLogParamHelper;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

import org.apache.commons.collections4.MapUtils;

public class BillComparisonDataRepairService implements IInspectDataRepair {
    private static final Log logger = LogFactory.getLog(BillComparisonDataRepairService.class);
    private IDataSaveService dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
    private IControlExecuteManager controlExecuteManager = new ControlExecuteManagerImpl();
    /**
     * Single repair record for this instance; its id links every detail row, and its counters are
     * raised once per detail.
     */
    private RepairRecord repairRecord;
    private List<RepairRecordDetail> repairRecordDetailList;
    /**
     * Bill id to bill number for bills with at least one failed execute record; it feeds the
     * failed-bills text of the repair record.
     */
    private Map<Long, String> errorBillIdNoMap;

    public BillComparisonDataRepairService() {
        initRepairInfo();
    }

    private void initRepairInfo() {
        repairRecord = new RepairRecord();
        // The id is generated up front because details filled in commit listeners reference it
        // before the record is saved.
        repairRecord.setId(DB.genGlobalLongId());
        repairRecord.setRepairDate(new Date());
        repairRecord.setExecuteMan(RequestContext.get().getCurrUserId());
        // 明细数据
        repairRecordDetailList = new ArrayList<>(16);
        errorBillIdNoMap = new HashMap<>(16);
    }

    @Override
    public void inspectDataRepair(RepairContext repairContext) {
        List<ControlRepairInfo> controlRepairInfoList = repairContext.getControlRepairInfoList();
        if (EmptyUtil.isEmpty(controlRepairInfoList)) {
            return;
        }
        List<String> messageList = new ArrayList<>(16);
        for (ControlRepairInfo controlRepairInfo : controlRepairInfoList) {
            // Business-trace targets are not re-executed here and get no detail rows.
            if (controlRepairInfo.getInspectionTargetType() == InspectionTargetType.INSPECT_BUSINESS_TRACE) {
                continue;
            }
            // A new transaction per info keeps one failing info from undoing the others; its
            // failure messages are gathered and logged as a warning rather than thrown.
            FpmOperateResult<Object> result = CommonUtils.processInTransactionRequiresNew(() -> {
                doRepair(controlRepairInfo, repairContext.getSystem());
                return FpmOperateResult.success();
            });
            if (!result.isSuccess()) {
                messageList.addAll(result.getMessageList());
            }
        }

        if (EmptyUtil.isNoEmpty(messageList)) {
            logger.warn(String.join("\r\n", messageList));
        }
        // Bill numbers are joined with commas and cut to 1000 by the helper; bills not found at
        // load time contribute an empty number.
        repairRecord.setFailedBills(StringHelper.subString(String.join(",", errorBillIdNoMap.values()), 1000));
        // 写入修复日志
        FpmOperateResult<Object> result = CommonUtils.processInTransactionRequiresNew(() -> {
            dataSaveService.saveEntryDataThrow(Collections.singletonList(repairRecord), repairContext.getInspectionLogId());
            dataSaveService.saveEntryDataThrow(repairRecordDetailList, repairContext.getInspectionLogId());
            return FpmOperateResult.success();
        });
        // Unlike per-info failures, a failure to save the log throws with the joined messages.
        FpmAssertUtil.isTrue(result.isSuccess(), String.join(";", result.getMessageList()));
    }

    private void doRepair(ControlRepairInfo controlRepairInfo, FundPlanSystem system) {
        // 只修复需要修复的单据
        List<ControlRepairInfo.LogBillInfo> logBillInfoList = controlRepairInfo.getLogBillInfoList();
        Set<Long> billIds = logBillInfoList.stream()
                .map(ControlRepairInfo.LogBillInfo::getBillId)
                .collect(Collectors.toSet());
        // Bills are loaded by the distinct ids of the log bill infos only, so other bills of the
        // entity type are untouched.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(controlRepairInfo.getEntityType());
        DynamicObject[] load = TmcDataServiceHelper.load(billIds.toArray(), dataEntityType);
        Map<Long, String> billIdNumberMap = Arrays.stream(load)
                .collect(Collectors.toMap(dy -> ((Long) dy.getPkValue()), dy -> dy.getString("billno"), (a, b) -> a));
        ControlContext controlContext = getControlContext(controlRepairInfo);
        // 生成控制执行参数
        List<ControlExcuteServiceLogParamDTO> executeServiceLogParamDTOList =
                GenerateControlExecLogParamHelper.generatePlanExecuteRecordParamsOfWrite(load, controlContext);
        IControlExecuteManager executeManager = FpmServiceFactory.getBizService(IControlExecuteManager.class);
        // 过滤掉不属于当前体系的匹配规则
        executeServiceLogParamDTOList.removeIf(item -> !Objects.equals(system.getId(), item.getMatchRule().getSystemId()));
        // When a bill has several remaining parameters, the first match rule id is kept for its
        // details.
        Map<Long, Long> billMatchRuleIdMap = executeServiceLogParamDTOList.stream()
                .collect(Collectors.toMap(p -> p.getBillBizInfo().getBillId(),
                        p -> p.getMatchRule().getId(),
                        (a, b) -> a));
        ControlResult result = executeManager.prepare(controlContext, executeServiceLogParamDTOList);
        // A null success list becomes empty, so the commit and the rollback listener both skip
        // work.
        List<Long> successIdList = CommonUtils.getValueOrDefault(result.getSuccessIdList(), Collections.emptyList());
        logger.info("巡检修复：{}，巡检目标：{},业务单据类型:{},预处理操作执行成功，准备注册最终一致性服务。。。",
                controlRepairInfo.getLogDetailEntryId(), controlRepairInfo.getInspectionTargetType().getDescription(),
                controlRepairInfo.getEntityType());
        // The listeners are registered in finally, so they are attached even when the status
        // update or commit throws.
        try {
            // 成功记录修改日志状态
            if (EmptyUtil.isNoEmpty(successIdList)) {
                // 更新日志修复状态
                updateLogStatus(controlRepairInfo, successIdList);
                // 提交执行记录
                controlExecuteManager.commit(successIdList);
            }
        } finally {
            // On rollback the prepared records are rolled back in a fresh transaction, because the
            // current one is already undone.
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onRollbacked() {
                    logger.info("预处理步骤执行失败，准备回滚:{}。。。。", successIdList);
                    // 新开事务回滚
                    try (TXHandle txHandle = TX.requiresNew()) {
                        if (EmptyUtil.isNoEmpty(successIdList)) {
                            controlExecuteManager.rollback(successIdList);
                        }
                    }
                }
            });
            // 填充修复明细
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onCommitted() {
                    // 异常的单据
                    Map<Long, Set<Long>> failedBillIdExecuteRecordIdsMap = result.getFailedBillIdExecuteRecordIdsMap();
                    fillRepairDetailInfo(failedBillIdExecuteRecordIdsMap, controlRepairInfo, billIdNumberMap, billMatchRuleIdMap, false);
                    // 成功的单据
                    Map<Long, Set<Long>> successBillIdExecuteRecordIdsMap = result.getSuccessBillIdExecuteRecordIdsMap();
                    fillRepairDetailInfo(successBillIdExecuteRecordIdsMap, controlRepairInfo, billIdNumberMap, billMatchRuleIdMap, true);
                }
            });
        }
    }

    /**
     * Handles both outcomes: the map's name says failed, but the flag decides whether rows are
     * written as success or failure.
     */
    private void fillRepairDetailInfo(Map<Long, Set<Long>> failedBillIdExecuteRecordIdsMap,
                                      ControlRepairInfo controlRepairInfo,
                                      Map<Long, String> billIdNumberMap,
                                      Map<Long, Long> billMatchRuleIdMap,
                                      boolean isSuccess) {
        if (MapUtils.isEmpty(failedBillIdExecuteRecordIdsMap)) {
            return;
        }
        // One id is reserved per execute record, e.g. bill 1 with records 10 and 11 plus bill 2
        // with record 12 gives 3 ids, polled in the same loop order.
        int count = failedBillIdExecuteRecordIdsMap.values().stream().mapToInt(Set::size).sum();
        Deque<Long> ids = CommonUtils.batchGenerateIds(count);
        failedBillIdExecuteRecordIdsMap.forEach((billId, recordIds) -> {
            for (Long recordId : recordIds) {
                RepairRecordDetail repairRecordDetail = new RepairRecordDetail();
                repairRecordDetail.setId(ids.poll());
                repairRecordDetail.setRepairId(repairRecord.getId());
                repairRecordDetail.setBillId(billId);
                repairRecordDetail.setEntityType(controlRepairInfo.getEntityType());
                repairRecordDetail.setSuccessFlag(isSuccess);
                repairRecordDetail.setExecuteRecordId(recordId);
                // Bills whose parameters were filtered out have no rule and are stored with rule
                // id 0.
                repairRecordDetail.setMatchRuleId(billMatchRuleIdMap.getOrDefault(billId, 0L));
                repairRecordDetailList.add(repairRecordDetail);
                repairRecord.addCount(isSuccess);
            }
            // 成功后，再填单据时过滤一下之前修复失败的，已经修复成功的就不用写入错误数据
            if (isSuccess && !errorBillIdNoMap.containsKey(billId)) {
                return;
            }
            String billNo = billIdNumberMap.getOrDefault(billId, "");
            errorBillIdNoMap.putIfAbsent(billId, billNo);
        });
    }

    /**
     * Maps successful execute record ids back to their business bill ids through the execute plan
     * rows, then marks only the matching log bill entries as repaired.
     */
    private void updateLogStatus(ControlRepairInfo controlRepairInfo, List<Long> successIdList) {
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_executeplan", "bizbillid",
                new QFilter[]{new QFilter("id", "in", successIdList)});
        Set<Long> ids = query.stream()
                .map(dy -> dy.getLong("bizbillid"))
                .collect(Collectors.toSet());
        List<ControlRepairInfo.LogBillInfo> logBillInfoList = controlRepairInfo.getLogBillInfoList()
                .stream()
                .filter(logBillInfo -> ids.contains(logBillInfo.getBillId()))
                .collect(Collectors.toList());
        // 更新单据修复状态
        dataSaveService.updateAndCheckResult(() ->
                "update t_fpm_log_bizbillerror set frepairresult='REPAIRED' where fentryid=?", logBillInfoList, (t, d) -> {
            d.add(t.getBillEntryId());
        });
        QFilter qFilter = new QFilter(String.join(".", "entry_error_bizinfo", "a_resultentryid"), "=",
                controlRepairInfo.getLogDetailEntryId())
                .and(String.join(".", "entry_error_bizinfo", "a_repairresult"), "=",
                        InspectionRepairResult.PENDING.getNumber());
        // The detail entry is marked repaired only when none of its bill error rows is still
        // pending after the bill-level update above.
        boolean exists = QueryServiceHelper.exists("fpm_inspection_log", new QFilter[]{qFilter});
        if (!exists) {
            dataSaveService.updateAndCheckResult(() ->
                    "update t_fpm_inspect_log_detail set frepairresult='REPAIRED' where fentryid=?",
                    Collections.singletonList(controlRepairInfo.getLogDetailEntryId()), (t, d) -> {
                        d.add(t);
                    });
        }
    }


    private ControlContext getControlContext(ControlRepairInfo controlRepairInfo) {
        ControlContext controlContext = new ControlContext();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(controlRepairInfo.getEntityType());
        controlContext.setDbRouteKey(dataEntityType.getDBRouteKey());
        controlContext.setOpName("inspect-repair");
        controlContext.setOpCode("inspect-repair");
        // The plan execute op type is found by using the inspection target type's value as a
        // PlanExecuteOpType number.
        controlContext.setPlanExecuteOpType(
                ITypeEnum.getByNumber(controlRepairInfo.getInspectionTargetType().getValue(), PlanExecuteOpType.class));
        return controlContext;
    }
}
