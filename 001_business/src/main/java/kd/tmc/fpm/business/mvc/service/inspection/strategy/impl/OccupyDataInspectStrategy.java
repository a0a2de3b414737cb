/*
 * Selects bills whose occupation has been cleared on the bill itself and on every bill downstream
 * of it. For each bill not already marked as an error in the base result, it checks the bill
 * first, then each downstream ControlBOTPInfo from the context's BusinessBillExecuteRecordInfo.
 * Both use the same rule: no pre-occupy record still not fully released, and no WRITE record. A
 * bill is added only when it and all its downstream bills pass; a bill with no downstream bills is
 * added on its own check. Unlike the cancel and release strategies, records are not filtered by
 * controlled report type.
 */
package kd.tmc.fpm.business.mvc.service.inspection.strategy.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlResult;
import kd.tmc.fpm.business.mvc.service.inspection.context.BusinessBillExecuteRecordInfo;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

/**
 * @Description : 预占巡检执行策略
 * 预算控制预占巡检业务规则：
 * 1、本次待处理的业务单据既没有未全额释放的预占执行记录，也没有实占执行记录
 * 2、该业务单据关联的下游单据也都要满足规则1
 */
public class OccupyDataInspectStrategy extends AbstractDataInspectStrategy{

    public OccupyDataInspectStrategy(InspectContext inspectContext) {
        super(inspectContext);
    }

    @Override
    public InspectControlResult handler(InspectParam inspectParam) {
        InspectControlResult inspectControlResult = super.handler(inspectParam);
        List<BillBizInfo> billBizInfoList = inspectParam.getBillBizInfoList();
        logger.info("预占巡检待处理业务单据记录条数：{}", billBizInfoList.size());
        // 单据执行记录信息
        BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = inspectContext.getBusinessBillExecuteRecordInfo();
        for (BillBizInfo billBizInfo : billBizInfoList) {
            // 单据存在异常先排除
            if (inspectControlResult.isError(billBizInfo)) {
                continue;
            }
            Long billId = billBizInfo.getBillId();
            // 不满足规则1
            if (!billExecuteRecordExistsError(billBizInfo)) {
                continue;
            }
            List<ControlBOTPInfo> downBillBizInfos = businessBillExecuteRecordInfo.getDownBillBizInfoList(billId);
            // 无下游单据，直接计入结果
            if (EmptyUtil.isEmpty(downBillBizInfos)) {
                inspectControlResult.addBillBizInfo(billBizInfo);
                continue;
            }
            // 单据关联的下游业务单据执行记录判断
            boolean canControl = true;
            // Example: a bill with downstream A (clear) and B (one WRITE record) is skipped. The
            // loop breaks at B without checking later entries.
            for (ControlBOTPInfo controlBOTPInfo : downBillBizInfos) {
                // 只要某一个下游单据不满足规则1即可终止判断
                if (!billExecuteRecordExistsError(controlBOTPInfo)) {
                    canControl = false;
                    break;
                }
            }
            if(!canControl) {
                continue;
            }
            inspectControlResult.addBillBizInfo(billBizInfo);
        }
        return inspectControlResult;
    }

    /**
     * 根据单据的预占和实占执行记录判断单据是否满足规则1
     * @param billBizInfo 业务单据基本信息
     * @return 既无未全额释放的预占执行记录也无实占执行记录时为true
     */
    private boolean billExecuteRecordExistsError(BillBizInfo billBizInfo) {
        // The WRITE lookup runs only when no unreleased pre-occupy record exists. A bill with an
        // open pre-occupy record therefore returns false without reading its actual-occupy
        // records.
        BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = inspectContext.getBusinessBillExecuteRecordInfo();
        // 未全额释放的预占执行记录
        List<PlanExecuteRecord> occupyRecordList = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, PlanExecuteOpType.PRE_OCCUPY_WRITE).stream()
                .filter(PlanExecuteRecord::isNotAllRelease)
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(occupyRecordList)) {
            // 再判断是否无实占执行记录
            List<PlanExecuteRecord> actualRecordList = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, PlanExecuteOpType.WRITE);
            return EmptyUtil.isEmpty(actualRecordList);
        } else {
            // 存在未全额释放的预占执行记录
            return false;
        }
    }

    /**
     * 根据单据的预占和实占执行记录判断单据是否满足规则1
     * @param controlBOTPInfo 业务单据基本信息
     * @return 既无未全额释放的预占执行记录也无实占执行记录时为true
     */
    private boolean billExecuteRecordExistsError(ControlBOTPInfo controlBOTPInfo) {
        // Applies the same check as the BillBizInfo overload to a downstream bill's key. Both
        // overloads must stay in step so that a bill and its downstream bills are judged alike.
        BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = inspectContext.getBusinessBillExecuteRecordInfo();
        // 未全额释放的预占执行记录
        List<PlanExecuteRecord> occupyRecordList = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(controlBOTPInfo, PlanExecuteOpType.PRE_OCCUPY_WRITE).stream()
                .filter(PlanExecuteRecord::isNotAllRelease)
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(occupyRecordList)) {
            // 再判断是否无实占执行记录
            List<PlanExecuteRecord> actualRecordList = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(controlBOTPInfo, PlanExecuteOpType.WRITE);
            return EmptyUtil.isEmpty(actualRecordList);
        } else {
            // 存在未全额释放的预占执行记录
            return false;
        }
    }
}
