/*
 * Releases previously held plan amounts as a decorator around another strategy. The wrapped
 * strategy runs first, and its result is kept if it carries any amount update or any plan execute
 * record to save or update. Otherwise error records are deleted. Then, for each execute parameter
 * that has an original record, its trace history is sorted, the current holding record is
 * adjusted, and a new release record linked to the original is saved. The shared update info is
 * completed once at the end.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTracePlanRecordSort;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * @Description 通用 释放
 */
public class GenericReleaseControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy {
    public GenericReleaseControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
    }

    @Override
    public ControlUpdateInfo handleRecord() {
        // The wrapped strategy always runs first; this class builds its own release only when that
        // result is null or its amount-update, save and update lists are all empty.
        ControlUpdateInfo info = super.handleRecord();
        if (hasDetail(info)) {
            return info;
        }
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        Map<String, List<ControlTraceInfo>> controlTraceInfoMap = controlContext.getControlTraceInfoMap();

        // A fresh update info gathers every change of this release, so the empty wrapped result is
        // dropped.
        ControlUpdateInfo controlUpdateInfo = new ControlUpdateInfo();
        logger.info("删除异常数据。。。。。");
        // Error-record deletion gets the same update info before the loop adds any release
        // records.
        controlStrategyDelegate.deleteErrorRecordIfNeed(controlUpdateInfo);

        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            PlanExecuteRecord originalPlanExecuteRecord = controlExecuteParam.getOriginalPlanExecuteRecord();
            // 不向一个空的记录释放额度
            if (Objects.isNull(originalPlanExecuteRecord)) {
                continue;
            }
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();

            // Trace infos are keyed as billId#systemId, e.g. bill 1001 in system 7 gives "1001#7";
            // a bill without traces yields an empty list, not null.
            String key = String.join("#", billBizInfo.getBillId().toString(), controlExecuteParam.getSystemId().toString());
            List<ControlTraceInfo> traceInfoList = controlTraceInfoMap.getOrDefault(key, Collections.emptyList());
            // 按照时点排序原有占用操作记录
            ControlTracePlanRecordSort controlTracePlanRecordSort = controlStrategyDelegate.sortedExecuteRecord(traceInfoList, key);
            // 从原有占用操作记录之前最近的一个记录修改当前占用记录
            controlStrategyDelegate.processCurrentHoldingRecordIfNeed(controlUpdateInfo, controlTracePlanRecordSort, controlExecuteParam);

            // 释放额度时创建一个计划额度执行记录
            PlanExecuteRecord actualReleasePlanExecuteRecord = controlStrategyDelegate.createPlanExecuteRecord(controlExecuteParam);
            // The new record carries the original record's id, tying each release to the hold it
            // releases.
            actualReleasePlanExecuteRecord.setOriginalRecordId(originalPlanExecuteRecord.getId());
            // 占用的计划额度执行记录 减少 未释放金额
            originalPlanExecuteRecord.updateUnReleaseAmt(actualReleasePlanExecuteRecord.getActAmount());
            // 所有的记录全部保存。不做增加跟修改处理了
            controlUpdateInfo.addSavePlanExecuteRecord(actualReleasePlanExecuteRecord);
        }
        // This runs once after the loop, so it sees the records added for every parameter.
        controlStrategyDelegate.fillCompleteControlUpdateInfo(controlUpdateInfo);
        return controlUpdateInfo;
    }


    /**
     * Null counts as no detail; otherwise any non-empty amount-update, save or update record list
     * is enough to return true.
     */
    private boolean hasDetail(ControlUpdateInfo info) {
        if (Objects.isNull(info)) {
            return false;
        }
        if (EmptyUtil.isNoEmpty(info.getUpdateAmountInfoList())) {
            return true;
        }
        if (EmptyUtil.isNoEmpty(info.getSavePlanExecuteRecordList())) {
            return true;
        }
        if (EmptyUtil.isNoEmpty(info.getUpdatePlanExecuteRecordList())) {
            return true;
        }
        return false;
    }
}
