/*
 * Decorator that turns validation failures of the wrapped strategy into per-bill failures instead
 * of stopping the whole batch. validate runs the inner validate, then moves failing parameters
 * from the context's working list into its failed list with a failure cause. It then saves a
 * FAILURE execution record for each failed parameter in its own transaction and registers the
 * record id on the shared control result. It always reports success, so callers go on with
 * whatever parameters remain in the context.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

import org.apache.commons.collections4.MapUtils;

/**
 * 提供一个单条失败转移功能
 */
public class FailoverControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy {

    /**
     * The repository is taken from the service factory when the instance is built. It is used only
     * to save failure records.
     */
    private IControlRepository controlRepository = FpmServiceFactory.getBizService(IControlRepository.class);


    public FailoverControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
    }

    /**
     * The order matters: failures must be moved into the failed list before
     * saveErrorPlanExecuteRecord reads it. The inner result is dropped, and only controlResult is
     * returned.
     */
    @Override
    public FpmOperateResult<ControlResult> validate() {
        fillErrorMsgIfNeed();
        saveErrorPlanExecuteRecord();
        return FpmOperateResult.success(controlResult);
    }

    /**
     * Uses the broadest error available. A non-empty joined message list fails every remaining
     * parameter, and so does a whole-result errMsg; otherwise only bills in the bill-id error map
     * fail. For example, messages ["A","B"] give the cause "A,B" to every parameter. A null or
     * successful inner result changes nothing.
     */
    private void fillErrorMsgIfNeed() {
        FpmOperateResult<ControlResult> resultFpmOperateResult = abstractControlExecuteStrategy.validate();
        if (Objects.isNull(resultFpmOperateResult)) {
            return;
        }
        if(resultFpmOperateResult.isSuccess()){
            return;
        }
        String errorMsg = String.join(",",Optional
                .ofNullable(resultFpmOperateResult.getMessageList())
                .orElseGet(Collections::emptyList));
        if (EmptyUtil.isNoEmpty(errorMsg)) {
            doFillErrorMsg(errorMsg);
            return;
        }
        // Reached only when the joined messages are empty, which includes a null message list.
        ControlResult resultData = resultFpmOperateResult.getData();
        errorMsg = resultData.getErrMsg();
        if (EmptyUtil.isNoEmpty(errorMsg)) {
            doFillErrorMsg(errorMsg);
            return;
        }
        Map<Long, String> errIdMsgInfo = resultData.getBillIdErrorMsgInfoMap();
        doFillErrorMsg(errIdMsgInfo);
    }

    /**
     * Bills missing from the map, or mapped to an empty message, stay in the working list. The
     * others get their message as cause and move to the failed list. Removing through the iterator
     * keeps the walk valid while the list shrinks.
     */
    private void doFillErrorMsg(Map<Long, String> errIdMsgInfo) {
        if (MapUtils.isEmpty(errIdMsgInfo)) {
            return;
        }
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        Iterator<ControlExecuteParam> iterator = controlExecuteParamList.iterator();
        while (iterator.hasNext()) {
            ControlExecuteParam controlExecuteParam = iterator.next();
            String errorMsg = errIdMsgInfo.getOrDefault(controlExecuteParam.getBillBizInfo().getBillId(), "");
            if (EmptyUtil.isEmpty(errorMsg)) {
                continue;
            }
            controlExecuteParam.setFailedCause(errorMsg);
            controlContext.addFailedControlExecuteParam(controlExecuteParam);
            iterator.remove();
        }
    }

    /**
     * Fails every remaining parameter with the same message. The working list is emptied only
     * after the loop, so it is not changed while being iterated.
     */
    private void doFillErrorMsg(String errorMsg) {
        controlContext.getControlExecuteParamList().forEach(controlExecuteParam -> {
            controlExecuteParam.setFailedCause(errorMsg);
            controlContext.addFailedControlExecuteParam(controlExecuteParam);
        });
        controlContext.getControlExecuteParamList().clear();
    }


    /**
     * 保存异常数据
     */
    private void saveErrorPlanExecuteRecord() {
        List<ControlExecuteParam> failedControlExecuteParamList = controlContext.getFailedControlExecuteParamList();
        // Nothing is written when no parameter has failed.
        if (EmptyUtil.isEmpty(failedControlExecuteParamList)) {
            return;
        }
        List<PlanExecuteRecord> planExecuteRecordList = new ArrayList<>(failedControlExecuteParamList.size());
        for (ControlExecuteParam controlExecuteParam : failedControlExecuteParamList) {
            // Each record is built by the shared delegate, then marked FAILURE with the current
            // date and the parameter's failure cause.
            PlanExecuteRecord planExecuteRecord = controlStrategyDelegate.createPlanExecuteRecord(controlExecuteParam);
            planExecuteRecord.setExecuteStatus(PlanExecuteStatus.FAILURE);
            planExecuteRecord.setExecuteDate(DateUtils.getCurrentDate());
            planExecuteRecord.setErrReason(controlExecuteParam.getFailedCause());
            planExecuteRecordList.add(planExecuteRecord);
        }
        // requiresNew opens a separate transaction for the failure records, apart from any outer
        // one. The try-with-resources block closes the handle.
        try (TXHandle tx = TX.requiresNew()) {
            controlRepository.savePlanExecuteRecord(planExecuteRecordList);
        }
        // Record ids are read only after the save. Each is registered against its bill id on the
        // shared result, so callers can find the failure record for a bill.
        planExecuteRecordList.forEach(p -> {
            controlResult.addFailedExecuteRecordId(p.getBillBizInfo().getBillId(), p.getId());
        });
    }

}
