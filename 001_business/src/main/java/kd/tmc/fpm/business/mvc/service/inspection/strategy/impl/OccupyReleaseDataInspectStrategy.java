/*
 * Flags bills whose pre-occupation can be released because nothing downstream consumed it. It
 * follows the same path as the cancel strategy: it skips error bills and requires a
 * PRE_OCCUPY_WRITE record that is both in a controlled report type and not fully released. It then
 * also drops any bill that has downstream bills in the context's BusinessBillExecuteRecordInfo.
 */
package kd.tmc.fpm.business.mvc.service.inspection.strategy.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlResult;
import kd.tmc.fpm.business.mvc.service.inspection.context.BusinessBillExecuteRecordInfo;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

/**
 * @Description : 预占释放巡检执行策略
 * 存在受控编制版本下未全额释放的预占执行记录，且没有下游关联业务单据的单据计入巡检结果
 */
public class OccupyReleaseDataInspectStrategy extends AbstractDataInspectStrategy{

    public OccupyReleaseDataInspectStrategy(InspectContext inspectContext) {
        super(inspectContext);
    }

    @Override
    public InspectControlResult handler(InspectParam inspectParam) {
        InspectControlResult inspectControlResult = super.handler(inspectParam);
        // 单据执行记录信息
        BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = inspectContext.getBusinessBillExecuteRecordInfo();
        ControlTime controlTime = inspectContext.getControlTime();
        // 受控的编制版本
        Set<Long> reportTypeIds = new HashSet<>(controlTime.getControledReportTypeIds());
        List<BillBizInfo> billBizInfoList = inspectParam.getBillBizInfoList();
        logger.info("预占释放巡检待处理业务单据记录条数：{}", billBizInfoList.size());
        for (BillBizInfo billBizInfo : billBizInfoList) {
            // 单据存在异常先排除
            if (inspectControlResult.isError(billBizInfo)) {
                continue;
            }
            // 单据预占执行记录
            List<PlanExecuteRecord> planExecuteRecordList = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, PlanExecuteOpType.PRE_OCCUPY_WRITE);
            if (EmptyUtil.isEmpty(planExecuteRecordList)) {
                continue;
            }
            // 受控的未全额释放的执行记录数据
            final Optional<PlanExecuteRecord> any = planExecuteRecordList.stream()
                    .filter(p -> EmptyUtil.isEmpty(reportTypeIds) || reportTypeIds.contains(p.getReportTypeId()))
                    .filter(PlanExecuteRecord::isNotAllRelease).findAny();
            if (!any.isPresent()) {
                continue;
            }
            // 业务单据存在下游关联业务单据记录
            List<ControlBOTPInfo> downBillBizInfoList = businessBillExecuteRecordInfo.getDownBillBizInfoList(billBizInfo.getBillId());
            if(EmptyUtil.isNoEmpty(downBillBizInfoList)){
                continue;
            }
            inspectControlResult.addBillBizInfo(billBizInfo);
        }
        return inspectControlResult;
    }

}
