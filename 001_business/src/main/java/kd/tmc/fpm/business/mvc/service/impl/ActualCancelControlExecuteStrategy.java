/*
 * Builds the records that cancel an actual occupation. For each execute parameter it creates a
 * cancel record and looks up the bill's trace records in the context. It then handles the record
 * currently holding the amount, and consumes and updates the release and related records derived
 * from the parameter's original record. Error records are cleared first and the update info is
 * completed once after the loop, so all changes leave in one ControlUpdateInfo.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTracePlanRecordSort;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 * @Description 取消实际占用
 */
public class ActualCancelControlExecuteStrategy extends AbstractControlExecuteStrategy {


    public ActualCancelControlExecuteStrategy(ControlContext controlContext) {
        super(controlContext);
    }

    /**
     * 创建取消实际占用的执行记录，并处理关联记录
     */
    @Override
    public ControlUpdateInfo handleRecord() {
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        Map<String, List<ControlTraceInfo>> controlTraceInfoMap = controlContext.getControlTraceInfoMap();
        ControlUpdateInfo controlUpdateInfo = new ControlUpdateInfo();
        logger.info("删除异常数据。。。。。");
        // Receives the same update info that later collects the cancel records, so the clean-up
        // and the new records travel together.
        controlStrategyDelegate.deleteErrorRecordIfNeed(controlUpdateInfo);
        logger.info("参数：{}", CommonUtils.getSubListForSize(controlExecuteParamList, 20));
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            //创建取消记录 && 处理当前持有记录
            PlanExecuteRecord cancelActualRecord = controlStrategyDelegate.createPlanExecuteRecord(controlExecuteParam);
            controlUpdateInfo.addSavePlanExecuteRecord(cancelActualRecord);
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            // Trace records are grouped by bill id and system id joined with '#'. For example,
            // bill 1001 in system 7 gives the key "1001#7". A bill with no trace records gets an
            // empty list, not null.
            String key = String.join("#", billBizInfo.getBillId().toString(), controlExecuteParam.getSystemId().toString());
            List<ControlTraceInfo> traceInfoList = controlTraceInfoMap.getOrDefault(key, Collections.emptyList());
            // The sorted view is built per parameter, and the next two steps mark records consumed
            // on it.
            ControlTracePlanRecordSort controlTracePlanRecordSort = controlStrategyDelegate.sortedExecuteRecord(traceInfoList, key);
            controlStrategyDelegate.processCurrentHoldingRecordIfNeed(controlUpdateInfo, controlTracePlanRecordSort, controlExecuteParam);
            // Every parameter must carry an original record, because its id is read in the helper
            // and again below; a null here throws NullPointerException.
            PlanExecuteRecord originalPlanExecuteRecord = controlExecuteParam.getOriginalPlanExecuteRecord();
            doProcessOriginalRecordReleaseRecordIfNeed(billBizInfo, controlTracePlanRecordSort, originalPlanExecuteRecord);
            //这里补一下这个关联关系
            cancelActualRecord.setOriginalRecordId(originalPlanExecuteRecord.getId());
        }
        // Runs once after the loop, not once per parameter.
        controlStrategyDelegate.fillCompleteControlUpdateInfo(controlUpdateInfo);
        return controlUpdateInfo;
    }

    /**
     * 处理原始记录的释放记录
     */
    private void doProcessOriginalRecordReleaseRecordIfNeed(BillBizInfo billBizInfo,
                                                            ControlTracePlanRecordSort controlTracePlanRecordSort,
                                                            PlanExecuteRecord originalPlanExecuteRecord) {
        // Release records tied to the original record for this bill are marked consumed and then
        // have their withholding amount updated. releaseNegate is true for any op type the
        // delegate does not treat as a release, and occupy is true for occupying op types.
        List<PlanExecuteRecord> originalRecordReleaseRecordList = controlTracePlanRecordSort.getRecordListByOriginalRecordId(originalPlanExecuteRecord.getId(), billBizInfo);
        for (PlanExecuteRecord originalRecordReleaseRecord : originalRecordReleaseRecordList) {
            controlTracePlanRecordSort.markConsumed(originalRecordReleaseRecord);
            PlanExecuteOpType executeOpType = originalRecordReleaseRecord.getExecuteOpType();
            boolean releaseNegate = !controlStrategyDelegate.isRelease(executeOpType);
            boolean occupy = controlStrategyDelegate.isOccupy(executeOpType);
            controlStrategyDelegate.updateWithHoldingAmt(originalRecordReleaseRecord, releaseNegate, occupy);
        }
        List<PlanExecuteRecord> relateRecordList = controlTracePlanRecordSort.getRecordListByRelateRecordId(originalPlanExecuteRecord.getId());
        // With no related records there is nothing more to update; the release records above have
        // already been handled by this point.
        if (EmptyUtil.isEmpty(relateRecordList)) {
            logger.info("当前待取消记录：{},没有对应的派生关联记录", originalPlanExecuteRecord);
            return;
        }
        // Related records get the same consume-and-update treatment, with both flags taken from
        // each record's own op type.
        for (PlanExecuteRecord relateRecord : relateRecordList) {
            PlanExecuteOpType executeOpType = relateRecord.getExecuteOpType();
            boolean releaseNegate = !controlStrategyDelegate.isRelease(executeOpType);
            boolean occupy = controlStrategyDelegate.isOccupy(executeOpType);
            controlTracePlanRecordSort.markConsumed(relateRecord);
            controlStrategyDelegate.updateWithHoldingAmt(relateRecord, releaseNegate, occupy);
        }
    }
}
