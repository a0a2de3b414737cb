/*
 * Reports bills that still hold actual-occupation (WRITE) execute records that are not fully
 * released, for the cancel inspection. It starts from the base result and reads each bill's WRITE
 * records from the context's BusinessBillExecuteRecordInfo. A bill is added to the result when at
 * least one of those records reports isNotAllRelease.
 */
package kd.tmc.fpm.business.mvc.service.inspection.strategy.impl;

import java.util.List;
import java.util.Optional;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlResult;
import kd.tmc.fpm.business.mvc.service.inspection.context.BusinessBillExecuteRecordInfo;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

public class ActualCancelDataInspectStrategy extends AbstractDataInspectStrategy {

    public ActualCancelDataInspectStrategy(InspectContext inspectContext) {
        super(inspectContext);
    }

    @Override
    public InspectControlResult handler(InspectParam inspectParam) {
        InspectControlResult inspectControlResult = super.handler(inspectParam);
        List<BillBizInfo> billBizInfoList = inspectParam.getBillBizInfoList();
        logger.info("实占取消巡检待处理业务单据记录条数：{}", billBizInfoList.size());
        BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = inspectContext.getBusinessBillExecuteRecordInfo();
        for (BillBizInfo billBizInfo : billBizInfoList) {
            // Bills that the result already flags as errors are not examined again.
            if (inspectControlResult.isError(billBizInfo)) {
                continue;
            }
            List<PlanExecuteRecord> actualPlanExecuteRecordList = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, PlanExecuteOpType.WRITE);
            // A bill with no WRITE record has nothing to report and passes.
            if (EmptyUtil.isEmpty(actualPlanExecuteRecordList)) {
                continue;
            }
            // One unreleased record is enough, and findAny stops at the first match. If every
            // WRITE record is fully released, the bill passes.
            Optional<PlanExecuteRecord> any = actualPlanExecuteRecordList.stream().filter(PlanExecuteRecord::isNotAllRelease).findAny();
            if (!any.isPresent()) {
                continue;
            }
            inspectControlResult.addBillBizInfo(billBizInfo);
        }

        return inspectControlResult;
    }

}
