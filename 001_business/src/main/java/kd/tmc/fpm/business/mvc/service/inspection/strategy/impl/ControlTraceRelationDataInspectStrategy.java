/*
 * Detects repeated occupation between a bill and its upstream bills under a control trace, and
 * only for positive execute ops. For each bill that has upstream bills and a control trace id, it
 * takes the bill's records of the configured op that are not fully released. It then loads records
 * linked to those by relateRecordId and keeps only the pre-occupy release ones. When a record has
 * no such links, or the linked amounts do not offset it, upperReleaseIfHasError checks the
 * upstream bills. That check records REPEAT_OCCUPY_WRITE errors against the bill's records, under
 * the conditions the helper's own comment gives. Unlike the actual strategies, bills already
 * flagged as errors are not skipped.
 */
package kd.tmc.fpm.business.mvc.service.inspection.strategy.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.InspectErrorType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlResult;
import kd.tmc.fpm.business.domain.model.inspection.PlanRecordInfo;
import kd.tmc.fpm.business.mvc.service.inspection.context.BusinessBillExecuteRecordInfo;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;
import kd.tmc.fpm.common.utils.NumberUtils;

public class ControlTraceRelationDataInspectStrategy extends AbstractDataInspectStrategy {

    public ControlTraceRelationDataInspectStrategy(InspectContext inspectContext) {
        super(inspectContext);
    }

    @Override
    public InspectControlResult handler(InspectParam inspectParam) {
        InspectControlResult result = super.handler(inspectParam);
        PlanExecuteOpType planExecuteOpType = inspectParam.getInspectControlConfigItem().getPlanExecuteOpType();
        // Ops that are not positive get the base result back unchanged.
        if (!planExecuteOpType.isPositiveOp()) {
            return result;
        }
        BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = inspectContext.getBusinessBillExecuteRecordInfo();
        List<BillBizInfo> billBizInfoList = inspectParam.getBillBizInfoList();

        for (BillBizInfo billBizInfo : billBizInfoList) {
            List<ControlBOTPInfo> upperBillBIzInfoList = businessBillExecuteRecordInfo.getUpperBillBIzInfoList(billBizInfo.getBillId());
            if (EmptyUtil.isEmpty(upperBillBIzInfoList)) {
                // 当前单据没有上游单据，跳过
                continue;
            }
            Long controlTraceId = businessBillExecuteRecordInfo.getControlTraceId(billBizInfo.getBillId());
            // The helper reads this trace id again, and this check guarantees it is present
            // whenever the helper runs.
            if (EmptyUtil.isEmpty(controlTraceId)) {
                // 当前单据没有管控口径，跳过
                continue;
            }
            // 收集未全部释放的执行记录信息
            List<PlanExecuteRecord> planExecuteRecordByOp = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, planExecuteOpType).stream().filter(PlanExecuteRecord::isNotAllRelease).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(planExecuteRecordByOp)) {
                // 当前单据执行始终记录为空，跳过
                continue;
            }

            Set<Long> recordIds = planExecuteRecordByOp.stream().map(PlanExecuteRecord::getId).collect(Collectors.toSet());
            // These are the records whose relateRecordId points at one of the ids collected above.
            // They can be of any op type, so they are filtered below.
            List<PlanExecuteRecord> planExecuteRecordByRelateRecordIds = businessBillExecuteRecordInfo.getPlanExecuteRecordByRelateRecordIds(recordIds);
            // When nothing is linked, all of the bill's unreleased records go to the upstream
            // check together in a single call.
            if (EmptyUtil.isEmpty(planExecuteRecordByRelateRecordIds)) {
                // 没有关联此单据执行记录的记录，检查上游并加入错误信息
                upperReleaseIfHasError(result, billBizInfo, inspectParam, planExecuteRecordByOp);
                continue;
            }
            // Only pre-occupy release records count, whatever the inspected op is. They are
            // grouped by the id of the record they point at, so each bill record can look up its
            // own releases.
            Map<Long, List<PlanExecuteRecord>> relateRecordGroupMap = planExecuteRecordByRelateRecordIds.stream()
                    .filter(p -> p.getExecuteOpType() == getReleaseOpTypeForControlTraceDataInspect(planExecuteOpType))
                    .collect(Collectors.groupingBy(PlanExecuteRecord::getRelateRecordId));
            for (PlanExecuteRecord planExecuteRecord : planExecuteRecordByOp) {
                List<PlanExecuteRecord> planExecuteRecordList = relateRecordGroupMap.get(planExecuteRecord.getId());
                if (EmptyUtil.isEmpty(planExecuteRecordList)) {
                    // 无释放或返还记录信息时，
                    // 当前单据执行始终记录，加入错误信息
                    upperReleaseIfHasError(result, billBizInfo, inspectParam, Collections.singletonList(planExecuteRecord));
                    continue;
                }
                // The record amount is made absolute, and the linked amounts are negated and
                // summed. For example, a record of 100 with releases of -60 and -40 sums to 100
                // and passes. Releases totalling -70 leave a gap, and the record goes to the
                // upstream check.
                BigDecimal actAmount = planExecuteRecord.getActAmount().abs();
                BigDecimal bigDecimal = planExecuteRecordList.stream().map(PlanExecuteRecord::getActAmount).map(BigDecimal::negate).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                if (NumberUtils.equals(actAmount, bigDecimal)) {
                    continue;
                }
                upperReleaseIfHasError(result, billBizInfo, inspectParam, Collections.singletonList(planExecuteRecord));
            }
        }
        return result;
    }

    /**
     * 向上获取未全部释放的执行记录，如果上游存在且管控口径相同或为多上游，则加入错误信息
     */
    private void upperReleaseIfHasError(InspectControlResult result, BillBizInfo billBizInfo, InspectParam inspectParam, List<PlanExecuteRecord> planExecuteRecordList) {
        // The upstream list, multi-source flag and trace id are read again from the context, so
        // the caller only passes the records to blame.
        BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = inspectContext.getBusinessBillExecuteRecordInfo();
        List<ControlBOTPInfo> upperBillBIzInfoList = businessBillExecuteRecordInfo.getUpperBillBIzInfoList(billBizInfo.getBillId());
        boolean multiSource = businessBillExecuteRecordInfo.isMultiSourceBillId(billBizInfo.getBillId());
        // 当前单据管控口径
        Long controlTraceId = businessBillExecuteRecordInfo.getControlTraceId(billBizInfo.getBillId());
        // addPlanRecordInfos is called once per matching upstream bill, so the same records can be
        // passed to the result several times.
        for (ControlBOTPInfo controlBOTPInfo : upperBillBIzInfoList) {
            // 获取上游单据对应操作类型且未全部释放的执行记录
            List<PlanExecuteRecord> executeRecordByOp = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(controlBOTPInfo, inspectParam.getInspectControlConfigItem().getPlanExecuteOpType()).stream().filter(PlanExecuteRecord::isNotAllRelease).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(executeRecordByOp)) {
                // 管控口径不同且非多上游时跳过
                Long upperControlTraceId = businessBillExecuteRecordInfo.getControlTraceId(controlBOTPInfo.getId());
                // A multi-source bill is flagged even when the upstream trace differs. Otherwise
                // only an upstream bill with the same trace id counts, and Objects.equals treats
                // two null ids as equal.
                if (!Objects.equals(upperControlTraceId, controlTraceId)
                        && !multiSource) {
                    continue;
                }
                // The errors are built from the downstream bill's records passed in, not from the
                // upstream records that were found.
                result.addPlanRecordInfos(planExecuteRecordList.stream().map(p -> PlanRecordInfo.getInstance(p, InspectErrorType.REPEAT_OCCUPY_WRITE)).collect(Collectors.toList()));
            }
        }
    }

    /**
     * The argument is ignored, so every op maps to PRE_OCCUPY_RELEASE.
     */
    public static PlanExecuteOpType getReleaseOpTypeForControlTraceDataInspect(PlanExecuteOpType planExecuteOpType) {
        // 统一返回预占释放类型
        return PlanExecuteOpType.PRE_OCCUPY_RELEASE;
    }

}
