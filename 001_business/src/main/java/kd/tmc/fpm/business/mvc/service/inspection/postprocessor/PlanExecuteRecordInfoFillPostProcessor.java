/*
 * Loads the successful plan execute records for a parameter's bills, and for their linked upper
 * and lower bills, into the shared BusinessBillExecuteRecordInfo of the inspect context. It first
 * gathers ids and entity types from each bill and from the links that info already holds for it.
 * It then makes one repository query scoped to the context's fund plan system and adds every
 * record whose execute status reports success. The bill list itself is not changed.
 */
package kd.tmc.fpm.business.mvc.service.inspection.postprocessor;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.context.BusinessBillExecuteRecordInfo;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class PlanExecuteRecordInfoFillPostProcessor implements IDataInspectParamPostProcessor {

    /**
     * Repository obtained from FpmServiceFactory once per processor instance.
     */
    private IControlRepository controlRepository = FpmServiceFactory.getBizService(IControlRepository.class);

    @Override
    public void postProcess(InspectContext inspectContext, InspectParam dataInspectParam) {
        List<BillBizInfo> billBizInfoList = dataInspectParam.getBillBizInfoList();
        // Ids and entity types go into two independent sets. These drop duplicates from shared
        // links but do not record which id belongs to which type.
        Set<Long> billIds = new HashSet<>(billBizInfoList.size());
        Set<String> entityType = new HashSet<>(billBizInfoList.size());

        BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = inspectContext.getBusinessBillExecuteRecordInfo();
        for (BillBizInfo billBizInfo : billBizInfoList) {
            Long billId = billBizInfo.getBillId();
            billIds.add(billId);
            entityType.add(billBizInfo.getEntityType());

            //上层
            List<ControlBOTPInfo> upperBillBIzInfoList = businessBillExecuteRecordInfo.getUpperBillBIzInfoList(billId);
            upperBillBIzInfoList.forEach(controlBOTPInfo -> {
                billIds.add(controlBOTPInfo.getId());
                entityType.add(controlBOTPInfo.getEntityType());
            });

            //下层
            List<ControlBOTPInfo> downBillBizInfoList = businessBillExecuteRecordInfo.getDownBillBizInfoList(billId);
            downBillBizInfoList.forEach(controlBOTPInfo -> {
                billIds.add(controlBOTPInfo.getId());
                entityType.add(controlBOTPInfo.getEntityType());
            });
        }

        //根据billIds + entityType加载执行记录
        List<PlanExecuteRecord> planExecuteRecordList = controlRepository.loadPlanExecuteRecordBySystem(billIds, entityType, Collections.singleton(inspectContext.getSystem().getId()));
        // Records whose status is not successful are dropped here; the kept ones are added to the
        // same info object that supplied the links.
        planExecuteRecordList.stream().filter(planExecuteRecord -> planExecuteRecord.getExecuteStatus().isSuccess())
                .forEach(businessBillExecuteRecordInfo::addPlanExecuteRecord);
    }
}
