/*
 * Prunes the downstream bills recorded in the context for each bill that has a control trace id. A
 * downstream bill whose own trace id differs is cut off, together with every bill found downstream
 * of it. Downstream bills marked as multi-source, and those without a trace id, stay in place. It
 * reads and changes the BusinessBillExecuteRecordInfo in the inspection context, relying on the
 * downstream lists and trace ids already registered there, such as those
 * DataInspectParamInfoFillPostProcessor adds.
 */
package kd.tmc.fpm.business.mvc.service.inspection.postprocessor;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;
import kd.tmc.fpm.business.helper.ControlBOTPHelper;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.context.BusinessBillExecuteRecordInfo;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

/**
 * 用构建的模型进行过滤数据，传播过过程中如果单据存在了控制轨迹那么，他的上下游单据都属于这个控制轨迹
 * 如果遇到多个控制轨迹怎汇总到一个节点这个时候，就终止传播
 *
 */
public class BillControlTraceFilterPostProcessor implements IDataInspectParamPostProcessor {

    @Override
    public void postProcess(InspectContext inspectContext, InspectParam dataInspectParam) {
        List<BillBizInfo> billBizInfoList = dataInspectParam.getBillBizInfoList();
        BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = inspectContext.getBusinessBillExecuteRecordInfo();
        for (BillBizInfo billBizInfo : billBizInfoList) {
            Long billId = billBizInfo.getBillId();
            Long controlTraceId = businessBillExecuteRecordInfo.getControlTraceId(billId);
            // A bill without a trace id has nothing to compare against, so none of its downstream
            // bills are pruned.
            if (EmptyUtil.isEmpty(controlTraceId)) {
                // 如果轨迹id都为空，那么默认就合法
                continue;
            }
            List<ControlBOTPInfo> downBillBizInfoList = businessBillExecuteRecordInfo.getDownBillBizInfoList(billId);
            if (EmptyUtil.isEmpty(downBillBizInfoList)) {
                continue;
            }
            // waitRemove is rebuilt for each bill; a downstream bill already removed as a
            // descendant of an earlier mismatch is skipped, so its subtree is not searched twice.
            Set<ControlBOTPInfo> waitRemove = new HashSet<>(16);
            for (ControlBOTPInfo controlBOTPInfo : downBillBizInfoList) {
                if (businessBillExecuteRecordInfo.isMultiSourceBillId(controlBOTPInfo.getId())) {
                    continue;
                }
                if (waitRemove.contains(controlBOTPInfo)) {
                    continue;
                }
                Long downBillControlTraceId = businessBillExecuteRecordInfo.getControlTraceId(controlBOTPInfo.getId());
                if (EmptyUtil.isEmpty(downBillControlTraceId)) {
                    continue;
                }
                // Example: the bill has trace 100, downstream A has trace 100 and downstream B has
                // trace 200; A is kept, while B and every bill that findDownBill returns under B
                // are removed from this bill's downstream entries.
                if (!Objects.equals(controlTraceId, downBillControlTraceId)) {
                    // 移除该下游单据，并且他的下游单据也移除了
                    waitRemove.add(controlBOTPInfo);
                    businessBillExecuteRecordInfo.removeDownBill(controlBOTPInfo, billId);
                    // B's descendants are looked up live through ControlBOTPHelper, not read from
                    // the context.
                    List<ControlBOTPInfo> downBill = ControlBOTPHelper.findDownBill(controlBOTPInfo.getEntityType(), controlBOTPInfo.getId());
                    waitRemove.addAll(downBill);
                    for (ControlBOTPInfo downInfo : downBill) {
                        businessBillExecuteRecordInfo.removeDownBill(downInfo, billId);
                    }
                }
            }
        }
    }
}
