/*
 * Reports execute records whose released amount exceeds their executed amount, on top of the
 * control-trace relation check. The context constructor wraps a new
 * ControlTraceRelationDataInspectStrategy, so super.handler runs that check first, and this class
 * adds its findings to the same result. For positive ops, the bill's records of the configured op,
 * and those of each of its upstream bills, are passed to OverageReleaseCheck. The checker adds one
 * PlanRecordInfo for each record whose released amount is larger than its act amount.
 */
package kd.tmc.fpm.business.mvc.service.inspection.strategy.impl;

import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.InspectErrorType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlResult;
import kd.tmc.fpm.business.domain.model.inspection.PlanRecordInfo;
import kd.tmc.fpm.business.mvc.service.impl.ControlStrategyDelegate;
import kd.tmc.fpm.business.mvc.service.inspection.context.BusinessBillExecuteRecordInfo;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

public class ControlTraceReleaseOverageCheckDataInspectStrategy extends AbstractDataInspectStrategy {

    /**
     * Wraps any given strategy, whose result and context this class then reuses.
     */
    public ControlTraceReleaseOverageCheckDataInspectStrategy(AbstractDataInspectStrategy abstractDataInspectStrategy) {
        super(abstractDataInspectStrategy);
    }

    public ControlTraceReleaseOverageCheckDataInspectStrategy(InspectContext inspectContext) {
        super(new ControlTraceRelationDataInspectStrategy(inspectContext));
    }

    @Override
    public InspectControlResult handler(InspectParam inspectParam) {
        InspectControlResult inspectControlResult = super.handler(inspectParam);
        List<BillBizInfo> billBizInfoList = inspectParam.getBillBizInfoList();
        PlanExecuteOpType planExecuteOpType = inspectParam.getInspectControlConfigItem().getPlanExecuteOpType();
        if (!planExecuteOpType.isPositiveOp()) {
            // 释放操作不需要校验
            return inspectControlResult;
        }
        // One checker is built per call around the shared result, so whatever it adds appears in
        // the returned result.
        OverageReleaseCheck overageReleaseCheck = new OverageReleaseCheck(inspectContext, inspectControlResult);
        BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = inspectContext.getBusinessBillExecuteRecordInfo();
        for (BillBizInfo billBizInfo : billBizInfoList) {

            List<PlanExecuteRecord> planExecuteRecordByOp = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, planExecuteOpType);
            // The bill's own records are checked even when it has no upstream bills, and an empty
            // or null list is simply ignored by check.
            overageReleaseCheck.check(planExecuteRecordByOp);
            List<ControlBOTPInfo> upperBillBIzInfoList = businessBillExecuteRecordInfo.getUpperBillBIzInfoList(billBizInfo.getBillId());

            if (EmptyUtil.isEmpty(upperBillBIzInfoList)) {
                continue;
            }
            // An upstream bill shared by several bills in the list is checked once per bill, so
            // its records can be added more than once.
            for (ControlBOTPInfo controlBOTPInfo : upperBillBIzInfoList) {
                List<PlanExecuteRecord> upperPlanExecuteRecords = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(controlBOTPInfo, planExecuteOpType);
                overageReleaseCheck.check(upperPlanExecuteRecords);
            }
        }
        return inspectControlResult;
    }

    /**
     * Holds the state for a single handler call. The op type is read from the result, which
     * carries the configured op type.
     */
    static class OverageReleaseCheck {

        protected InspectContext inspectContext;

        protected PlanExecuteOpType planExecuteOpType;

        protected InspectControlResult inspectControlResult;

        protected ControlStrategyDelegate controlStrategyDelegate;

        public OverageReleaseCheck(InspectContext inspectContext, InspectControlResult inspectControlResult) {
            this.inspectContext = inspectContext;
            this.inspectControlResult = inspectControlResult;
            this.planExecuteOpType = inspectControlResult.getPlanExecuteOpType();
            // The delegate is built with null and is used here only for its largeThan comparison.
            this.controlStrategyDelegate = new ControlStrategyDelegate(null);
        }

        public void check(List<PlanExecuteRecord> planExecuteRecordByOp) {
            if (EmptyUtil.isEmpty(planExecuteRecordByOp)) {
                return;
            }
            // 已释放金额大于执行金额时记为超额释放
            planExecuteRecordByOp.stream().filter(p -> controlStrategyDelegate.largeThan(p.getReleasedAmt(), p.getActAmount())).map(p -> PlanRecordInfo.getInstance(p, getInspectErrorType())).forEach(inspectControlResult::addPlanRecordInfo);

        }

        /**
         * Occupy op types map to OVERAGE_OCCUPY_RELEASE, and every other op type maps to
         * OVERAGE_ACTUAL_RELEASE.
         */
        private InspectErrorType getInspectErrorType() {
            if (planExecuteOpType.isOccupy()) {
                return InspectErrorType.OVERAGE_OCCUPY_RELEASE;
            }
            return InspectErrorType.OVERAGE_ACTUAL_RELEASE;
        }

    }


}
