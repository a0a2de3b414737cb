/*
 * Checks the actual-return (RELEASE) records of bills that still hold unreleased actual-occupation
 * (WRITE) records. It first finds the ControlActTime entry whose bizBill matches the param's
 * entity type, and that entry's configured return-amount field. Without either, the base result is
 * returned unchanged. For each remaining bill, the bill is reported when its RELEASE records are
 * missing, or when any RELEASE amount, negated, differs from the bill's value of the return field.
 */
package kd.tmc.fpm.business.mvc.service.inspection.strategy.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlResult;
import kd.tmc.fpm.business.mvc.service.inspection.context.BusinessBillExecuteRecordInfo;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.utils.NumberUtils;

public class ActualReleaseDataInspectStrategy extends AbstractDataInspectStrategy {

    public ActualReleaseDataInspectStrategy(InspectContext inspectContext) {
        super(inspectContext);
    }

    @Override
    public InspectControlResult handler(InspectParam inspectParam) {
        InspectControlResult inspectControlResult = super.handler(inspectParam);
        List<BillBizInfo> billBizInfoList = inspectParam.getBillBizInfoList();
        logger.info("实占返还巡检待处理业务单据记录条数：{}", billBizInfoList.size());
        BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = inspectContext.getBusinessBillExecuteRecordInfo();
        ControlTime controlTime = inspectContext.getControlTime();
        // If several entries share the entity type, only the first one is used.
        Optional<ControlActTime> first = controlTime.getControlActTimeList().stream().filter(t -> Objects.equals(t.getBizBill(), inspectParam.getEntityType())).findFirst();
        if (!first.isPresent()) {
            logger.warn("业务单据类型：{} 未配置执行时机实占分录配置", inspectParam.getEntityType());
            return inspectControlResult;
        }
        ControlActTime controlActTime = first.get();
        String factBackAmtField = controlActTime.getFactBackAmtField();

        // With no return field there is no amount to compare against, so no bill is inspected at
        // all.
        if (EmptyUtil.isEmpty(factBackAmtField)) {
            logger.warn("业务单据类型：{} 未配置实占返还字段", inspectParam.getEntityType());
            return inspectControlResult;
        }

        for (BillBizInfo billBizInfo : billBizInfoList) {
            if (inspectControlResult.isError(billBizInfo)) {
                continue;
            }
            List<PlanExecuteRecord> actualPlanExecuteRecordList = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, PlanExecuteOpType.WRITE);
            if (EmptyUtil.isEmpty(actualPlanExecuteRecordList)) {
                continue;
            }
            // Bills whose WRITE records are all fully released are skipped and never compared.
            Optional<PlanExecuteRecord> any = actualPlanExecuteRecordList.stream().filter(PlanExecuteRecord::isNotAllRelease).findAny();
            if (!any.isPresent()) {
                continue;
            }
            List<PlanExecuteRecord> planExecuteRecordByOp = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, PlanExecuteOpType.RELEASE);
            // Execution continues after this add. With an empty list the comparison loop below
            // runs zero times, so the bill is added only once.
            if (EmptyUtil.isEmpty(planExecuteRecordByOp)) {
                // 如果返还记录为空，则加入错误记录
                inspectControlResult.addBillBizInfo(billBizInfo);
            }
            // 获取执行始终字段返还的金额
            Optional<BizProps> bizPropsOptional = billBizInfo.getBizProps().stream().filter(bizProps -> Objects.equals(bizProps.getBizProp(), factBackAmtField)).findFirst();
            // When the bill carries no property for the return field, the amounts cannot be
            // compared and the bill is skipped. The bill may already have been added above when
            // its RELEASE records were empty.
            if (!bizPropsOptional.isPresent()) {
                logger.warn("业务单据类型：{}，执行始终中配置的返还字段：{}未匹配上", billBizInfo.getEntityType(), factBackAmtField);
                continue;
            }
            // 返还记录金额与返还字段金额不一致时，加入错误记录
            for (PlanExecuteRecord planExecuteRecord : planExecuteRecordByOp) {
                // Release amounts are negated before the comparison, so a record amount of -100
                // matches a field value of 100, while -80 against 100 reports the bill.
                BigDecimal actAmount = planExecuteRecord.getActAmount().negate();
                BigDecimal bigDecimalValue = CommonUtils.getBigDecimalValue(bizPropsOptional.get().getValue());
                if (NumberUtils.equals(actAmount, bigDecimalValue)) {
                    continue;
                }
                // The first mismatch reports the bill and break ends the loop, so this loop adds
                // each bill at most once.
                inspectControlResult.addBillBizInfo(billBizInfo);
                break;
            }

        }
        return inspectControlResult;
    }

}
