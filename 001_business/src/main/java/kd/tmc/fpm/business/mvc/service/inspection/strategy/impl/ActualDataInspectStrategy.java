/*
 * Reports bills that have no actual-occupation (WRITE) execute record at all. For each bill in the
 * param that the base result does not already flag as an error, it looks up the bill's WRITE
 * records in the context's BusinessBillExecuteRecordInfo. It adds the bill to the result when that
 * lookup is empty.
 */
package kd.tmc.fpm.business.mvc.service.inspection.strategy.impl;

import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlResult;
import kd.tmc.fpm.business.mvc.service.inspection.context.BusinessBillExecuteRecordInfo;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

public class ActualDataInspectStrategy extends AbstractDataInspectStrategy {

    public ActualDataInspectStrategy(InspectContext inspectContext) {
        super(inspectContext);
    }

    @Override
    public InspectControlResult handler(InspectParam inspectParam) {
        InspectControlResult inspectControlResult = super.handler(inspectParam);
        BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = inspectContext.getBusinessBillExecuteRecordInfo();
        List<BillBizInfo> billBizInfoList = inspectParam.getBillBizInfoList();
        logger.info("实占巡检待处理业务单据记录条数：{}", billBizInfoList.size());
        for (BillBizInfo billBizInfo : billBizInfoList) {
            // 存在错误的情况，跳过
            if (inspectControlResult.isError(billBizInfo)) {
                continue;
            }
            List<PlanExecuteRecord> actualPlanExecuteRecordList = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, PlanExecuteOpType.WRITE);
            // An empty or null list, as judged by EmptyUtil, reports the bill. A bill with any
            // WRITE record passes, and its amounts and release state are not checked here.
            if (EmptyUtil.isEmpty(actualPlanExecuteRecordList)) {
                inspectControlResult.addBillBizInfo(billBizInfo);
            }
        }
        return inspectControlResult;
    }

}
