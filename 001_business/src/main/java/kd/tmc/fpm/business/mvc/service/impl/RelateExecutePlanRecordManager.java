/*
 * Cascades the effects of cancellation records across linked plan execution records: it marks
 * records deleted, switches withholding records to successful, and pushes their held lock and
 * actual amounts into a shared ControlAmountCache. process is the entry point. It follows two
 * links, relateRecordId (a record pointing at another) and originalRecordId (a record derived from
 * an original), and it recurses when a related record is itself a cancel. Inside this class every
 * amount change is gated on controlUpdateInfo accepting the record, so a record whose add call
 * returns false gets no amount applied. The maps passed in belong to the caller: records are
 * changed in place, and the report data that is touched is collected into reportDataMap.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.RecordWithoutHoldingInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * @Description 处理计划执行记录及其关联的其他计划执行记录 如更新锁定额、实际额、删除状态等
 *
 */
public class RelateExecutePlanRecordManager {

    /**
     * 本次需要回滚数据
     */
    protected ControlUpdateInfo controlUpdateInfo;

    /**
     * Receives the lock and actual amount changes; consumerHoldingAmt initialises it for each
     * record's matched report data before writing.
     */
    protected ControlAmountCache controlAmountCache;

    /**
     * 关联计划执行记录 key: 关联记录id value: 关联该记录的计划执行记录列表
     */
    protected Map<Long, List<PlanExecuteRecord>> relateRecordMap;

    /**
     * key: 计划执行记录单id value:计划执行记录单
     */
    protected Map<Long, PlanExecuteRecord> planExecuteRecordMap;

    /**
     * 防止重复更新，key: reportDataId，value: 取消的数据信息
     */
    protected Map<Long, ReportData> reportDataMap;

    public RelateExecutePlanRecordManager(ControlUpdateInfo controlUpdateInfo, ControlAmountCache controlAmountCache, Map<Long, PlanExecuteRecord> planExecuteRecordMap, Map<Long, ReportData> reportDataMap) {
        this.controlUpdateInfo = controlUpdateInfo;
        this.controlAmountCache = controlAmountCache;
        this.planExecuteRecordMap = planExecuteRecordMap;
        // Built once from the records' relateRecordId values at construction; records with an
        // empty relateRecordId are left out, and a later setRelateRecordId call, as in process,
        // does not regroup them.
        this.relateRecordMap = planExecuteRecordMap.values().stream()
                .filter(p -> EmptyUtil.isNoEmpty(p.getRelateRecordId()))
                .collect(Collectors.groupingBy(PlanExecuteRecord::getRelateRecordId));
        this.reportDataMap = reportDataMap;
    }
    /**
     * 处理当前记录：
     * 若当前记录为取消 则删除原始记录及其关联记录
     * 找到关联记录并回滚
     * 递归处理关联记录的关联记录
     *
     * @param currentPlanExecuteRecord 当前计划执行记录
     */
    public void process(PlanExecuteRecord currentPlanExecuteRecord) {
        // Only when the cancel's original record is loaded is the original pointed at the cancel
        // and deleted with its relations; if it is absent, only the cancel's own relations are
        // handled below.
        Long originalRecordId = currentPlanExecuteRecord.getOriginalRecordId();
        if (planExecuteRecordMap.containsKey(originalRecordId)) {
            PlanExecuteRecord originalPlanExecuteRecord = planExecuteRecordMap.get(originalRecordId);
            if (isDelete(currentPlanExecuteRecord)) {
                originalPlanExecuteRecord.setRelateRecordId(currentPlanExecuteRecord.getId());
                deleteAllRelateOfPlanExecuteRecord(originalPlanExecuteRecord);
            }
        }


        // Only records not yet marked deleted whose relateRecordId equals the current record's id
        // are taken.
        List<PlanExecuteRecord> relateRecordList = relateRecordMap
                .getOrDefault(currentPlanExecuteRecord.getId(), Collections.emptyList())
                .stream().filter(p -> !p.getDeleteStatus())
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(relateRecordList)) {
            // 若不存在关联计划执行记录 不需要回滚
            return;
        }

        // Example: processing B with cancel C whose relateRecordId is B visits C; since C is a
        // cancel, process(C) first handles records linked to C, then C is marked deleted and its
        // amounts are applied unnegated if it is newly registered.
        for (PlanExecuteRecord relateRecord : relateRecordList) {
            // A withholding record has its held amounts applied unnegated, if newly registered,
            // and becomes SUCCESSFUL before any deletion checks run on it.
            if (relateRecord.getExecuteStatus() == PlanExecuteStatus.WITHHOLDING) {
                // 占用记录的状态为占用中 回滚未完成的数据
                consumerHoldingAmtIfAddUpdate(relateRecord);
                // 更新为占用成功
                updatePlanExecuteStatus(relateRecord);
            }

            // 当前记录为取消 则删除关联记录
            if (isDelete(currentPlanExecuteRecord)) {
                // The guard at the start of deleteAllRelateOfPlanExecuteRecord makes this a no-op
                // for a relate record already marked deleted.
                deleteAllRelateOfPlanExecuteRecord(relateRecord);
            }

            // 关联记录为取消 递归处理
            if (isDelete(relateRecord)) {
                // 找到该记录的关联记录
                process(relateRecord);
                // 标记该记录为删除
                updateDeleteStatus(relateRecord);
                // 更新可用金额
                consumerHoldingAmtIfAddUpdate(relateRecord);
            }
        }
    }

    /**
     * 更新关联单标记为已经删除
     * @param relateRecord
     */
    protected void updateDeleteStatus(PlanExecuteRecord relateRecord) {
        // Being protected it can be overridden; deleteAllRelateOfPlanExecuteRecord reads
        // getDeleteStatus again after calling it.
        relateRecord.setDeleteStatus(Boolean.TRUE);
    }

    /**
     * 更新关联记录执行状态为成功
     * @param relateRecord 关联单
     */
    protected void updatePlanExecuteStatus(PlanExecuteRecord relateRecord) {
        relateRecord.setExecuteStatus(PlanExecuteStatus.SUCCESSFUL);
    }


    /**
     * 标记所有关联计划执行记录deleteStatus已删除
     * @param waitDeletePlanExecuteRecord 等待删除计划执行记录
     */
    public void deleteAllRelateOfPlanExecuteRecord(PlanExecuteRecord waitDeletePlanExecuteRecord) {
        // 已经标记删除则不再去处理
        if (waitDeletePlanExecuteRecord.getDeleteStatus()) {
            // Makes a repeat call a no-op, so a record reached through two links is registered and
            // adjusted here only once.
            return;
        }
        updateDeleteStatus(waitDeletePlanExecuteRecord);
        // A deleted release is registered by consumerHoldingAmtIfAddUpdate below, so that its amount
        // is given back and its report data saved.
        if (!isRelease(waitDeletePlanExecuteRecord) || !waitDeletePlanExecuteRecord.getDeleteStatus()) {
            // A non-release record is only registered here; its own amounts are not changed by
            // this method, only those of the related and derived records handled below.
            controlUpdateInfo.addUpdatePlanExecuteRecord(waitDeletePlanExecuteRecord);
        }
        if (isRelease(waitDeletePlanExecuteRecord)) {
            // 如果本条记录为释放, 则不必处理关联记录
            consumerHoldingAmtIfAddUpdate(waitDeletePlanExecuteRecord, true);
            return;
        }
        // 获取关联记录
        List<PlanExecuteRecord> relateRecordList = relateRecordMap.getOrDefault(waitDeletePlanExecuteRecord.getId(), Collections.emptyList()).stream()
                .filter(p -> !p.getDeleteStatus())
                .collect(Collectors.toList());
        // Records pointing at this one through relateRecordId are deleted one level deep, each
        // with its held amounts negated if newly registered; their own relations are not followed
        // here.
        if (!EmptyUtil.isEmpty(relateRecordList)) {
            // 若存在关联记录
            for (PlanExecuteRecord relateRecord : relateRecordList) {
                updateDeleteStatus(relateRecord);
                consumerHoldingAmtIfAddUpdate(relateRecord, true);
            }
        }

        // 获取原始记录为本次删除记录的释放记录
        List<PlanExecuteRecord> originalReleaseRecordList = planExecuteRecordMap.values().stream()
                .filter(p -> Objects.equals(p.getOriginalRecordId(), waitDeletePlanExecuteRecord.getId()))
                .filter(p -> !p.getDeleteStatus())
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(originalReleaseRecordList)) {
            return;
        }

        // Records whose originalRecordId is this record are found by scanning every loaded record;
        // each is marked deleted and has its amounts negated only when newly registered, and its
        // report data is not put into reportDataMap.
        for (PlanExecuteRecord originalReleaseRecord : originalReleaseRecordList) {
            // 标记为删除 退回金额
            updateDeleteStatus(originalReleaseRecord);
            if (controlUpdateInfo.addUpdatePlanExecuteRecord(originalReleaseRecord)) {
                // 如果本次成功加入需要退回处理的记录中
                consumerHoldingAmt(originalReleaseRecord, true);
            }
        }
    }


    /**
     * 判断是否为释放记录
     */
    private boolean isRelease(PlanExecuteRecord waitDeletePlanExecuteRecord) {
        // 占用释放
        if (waitDeletePlanExecuteRecord.getExecuteOpType() == PlanExecuteOpType.RELEASE) {
            return true;
        }
        // 预占释放
        if (waitDeletePlanExecuteRecord.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_RELEASE) {
            return true;
        }
        // Any other op type, including the cancel types checked by isDelete, counts as not a
        // release.
        return false;
    }


    /**
     * 是否为取消记录
     *
     * @param planExecuteRecord
     * @return
     */
    private boolean isDelete(PlanExecuteRecord planExecuteRecord) {
        if (planExecuteRecord.getExecuteOpType() == PlanExecuteOpType.CANCEL) {
            // 占用取消
            return true;
        }
        if (planExecuteRecord.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_DELETE) {
            // 预占取消
            return true;
        }
        return false;
    }


    /**
     * Unnegated form, used by process for withholding records and for cancel records after
     * recursion.
     */
    private void consumerHoldingAmtIfAddUpdate(PlanExecuteRecord planExecuteRecord) {
        consumerHoldingAmtIfAddUpdate(planExecuteRecord, false);
    }

    /**
     * 更新PlanExecuteRecord已执行占用金额
     * needPositive 是否取反(由于是取消执行)
     * @param planExecuteRecord 计划执行记录
     */
    private void consumerHoldingAmtIfAddUpdate(PlanExecuteRecord planExecuteRecord, boolean needPositive) {
        // 如果本次有更新一并修改
        if (controlUpdateInfo.addUpdatePlanExecuteRecord(planExecuteRecord)) {
            // 先修改占用金额 再向reportDataMap添加reportData
            consumerHoldingAmt(planExecuteRecord, needPositive);
            // Reached only after a successful registration; putIfAbsent keeps the first ReportData
            // seen per id, so later records sharing that id do not replace it.
            List<ReportData> matchedReportDataList = planExecuteRecord.getMatchedReportDataList();
            for (ReportData reportData : matchedReportDataList) {
                reportDataMap.putIfAbsent(reportData.getId(), reportData);
            }
        }
    }

    /**
     * 更新PlanExecuteRecord已执行占用金额 不取反
     * @param planExecuteRecord 计划执行记录
     */
    public void consumerHoldingAmt(PlanExecuteRecord planExecuteRecord) {
        consumerHoldingAmt(planExecuteRecord, false);
    }

    /**
     * 更新PlanExecuteRecord已执行占用金额
     * needPositive 是否取反(由于是取消执行)
     * @param planExecuteRecord 计划执行记录
     */
    public void consumerHoldingAmt(PlanExecuteRecord planExecuteRecord, boolean needPositive) {
        // The cache is initialised with the record's matched report data in its system before the
        // per-row updates below.
        controlAmountCache.init(planExecuteRecord.getMatchedReportDataList(), planExecuteRecord.getSystemId());
        List<RecordWithoutHoldingInfo> recordWithoutHoldingInfoList = planExecuteRecord.getRecordWithoutHoldingInfoList();
        for (RecordWithoutHoldingInfo recordWithoutHoldingInfo : recordWithoutHoldingInfoList) {
            Long reportDataId = recordWithoutHoldingInfo.getReportDataId();
            BigDecimal holdLockAmt = recordWithoutHoldingInfo.getHoldLockAmt();
            BigDecimal holdActAmt = recordWithoutHoldingInfo.getHoldActAmt();
            // Example: holdLockAmt 100 and holdActAmt 30 with needPositive true pass -100 and -30
            // for that reportDataId; with false they pass 100 and 30.
            controlAmountCache.updateLockAmount(reportDataId, needPositive ? holdLockAmt.negate() : holdLockAmt);
            controlAmountCache.updateActAmount(reportDataId, needPositive ? holdActAmt.negate() : holdActAmt);
        }
    }
}
