/*
 * Fills the inspection context's execution record info for the bills in the parameter. For each
 * bill, ControlBOTPHelper finds the upstream and downstream bills, and these are stored under the
 * bill's id. Downstream bills with more than one upstream bill of one other entity type are marked
 * as multi-source. The ids of the bills and all their neighbours are gathered into one set, so the
 * trace-id repository is queried once for the whole list, and its results are added to the same
 * context.
 */
package kd.tmc.fpm.business.mvc.service.inspection.postprocessor;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;
import kd.tmc.fpm.business.helper.ControlBOTPHelper;
import kd.tmc.fpm.business.mvc.repository.IBillControlTraceIdInfoRepository;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.context.BusinessBillExecuteRecordInfo;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * 预置数据，提供给巡检使用时更加的方便
 *
 */
public class DataInspectParamInfoFillPostProcessor implements IDataInspectParamPostProcessor {

    private IBillControlTraceIdInfoRepository billControlTraceIdInfoRepository =
            FpmServiceFactory.getBizService(IBillControlTraceIdInfoRepository.class);

    @Override
    public void postProcess(InspectContext inspectContext, InspectParam dataInspectParam) {
        List<BillBizInfo> billBizInfoList = dataInspectParam.getBillBizInfoList();
        BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = inspectContext.getBusinessBillExecuteRecordInfo();
        // A set is used so that a neighbour shared by several bills is requested from the
        // repository only once.
        Set<Long> waitSearchTraceBillIds = new HashSet<>(billBizInfoList.size());
        for (BillBizInfo billBizInfo : billBizInfoList) {
            waitSearchTraceBillIds.add(billBizInfo.getBillId());
            List<ControlBOTPInfo> upBill = ControlBOTPHelper.findUpBill(billBizInfo.getEntityType(), billBizInfo.getBillId());
            businessBillExecuteRecordInfo.addUpperBillBizInfo(billBizInfo.getBillId(), upBill);
            upBill.forEach(bill -> waitSearchTraceBillIds.add(bill.getId()));
            List<ControlBOTPInfo> downBill = ControlBOTPHelper.findDownBill(billBizInfo.getEntityType(), billBizInfo.getBillId());
            businessBillExecuteRecordInfo.addDownBillBizInfo(billBizInfo.getBillId(), downBill);
            downBill.forEach(bill -> waitSearchTraceBillIds.add(bill.getId()));

            // 检测下游单据是否拥有多个同一实体的上游单据，进行标识
            registerMultiSourceIfNeed(businessBillExecuteRecordInfo, downBill);
        }
        List<BillControlTraceIdInfo> billControlTraceIdInfos =
                billControlTraceIdInfoRepository.loadByBusinessBillIds(waitSearchTraceBillIds);
        businessBillExecuteRecordInfo.addBillControlTraceIdInfoList(billControlTraceIdInfos);
    }


    /**
     * 检查并登记多源单据
     *
     * @param businessBillExecuteRecordInfo Executing a Record for a business bill is the core context object
     * @param downBill                      A list of all downstream documents
     */
    private void registerMultiSourceIfNeed(BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo, List<ControlBOTPInfo> downBill) {
        if (EmptyUtil.isEmpty(downBill)) {
            return;
        }
        // Each downstream bill costs one more findUpBill call, on top of the two lookups already
        // made per bill.
        for (ControlBOTPInfo down : downBill) {
            String entityType = down.getEntityType();
            List<ControlBOTPInfo> upperList = ControlBOTPHelper.findUpBill(entityType, down.getId());
            if (EmptyUtil.isEmpty(upperList)) {
                continue;
            }
            // 统计该下游单据同一实体的上游单据个数
            String currentUpperEntityType = "";
            int count = 0;
            for (ControlBOTPInfo upper : upperList) {
                String upperEntityType = upper.getEntityType();
                if (Objects.equals(entityType, upperEntityType)) {
                    continue;
                }
                if (EmptyUtil.isEmpty(currentUpperEntityType)) {
                    currentUpperEntityType = upperEntityType;
                    ++count;
                    continue;
                }
                // Any second entity type ends the scan, even when later uppers would repeat the
                // first one: [X1, Y1, X2] is not registered.
                if (!Objects.equals(currentUpperEntityType, upperEntityType)) {
                    // 上游单据实体不一致，不做标识
                    break;
                }
                // The loop stops at the moment the count passes 1, so within this call a
                // downstream bill is registered at most once.
                if (++count > 1) {
                    // 同一实体的上游单据超过1个，登记为多源单据并跳出循环
                    businessBillExecuteRecordInfo.addMultiSourceBillId(down.getId());
                    break;
                }
            }
        }
    }


}
