/*
 * Writes a BillControlTraceIdInfo into an fpm_controltraceinfo entity. The stored record with the
 * same id is loaded when one exists; otherwise a new entity is created with that id. The business
 * bill id, entity type and control trace id are copied, the bill status is set to the staging
 * status and the bill number is set to the id. The entity is returned unsaved, and saving it is
 * left to the caller.
 */
package kd.tmc.fpm.business.mvc.converter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.model.control.BillControlTraceIdInfo;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

public class BillControlTraceIdInfoDynamicConverter implements IConverter<DynamicObject, BillControlTraceIdInfo> {
    @Override
    public DynamicObject convert(BillControlTraceIdInfo billControlTraceIdInfo) {
        DynamicObject dynamicObject = getDynamicObject(billControlTraceIdInfo.getId());
        dynamicObject.set("businessbillid", billControlTraceIdInfo.getBusinessBillId());
        dynamicObject.set("entitytype", billControlTraceIdInfo.getEntityType());
        dynamicObject.set("controltraceid", billControlTraceIdInfo.getControlTraceId());
        dynamicObject.set("billstatus", BillStatus.STAGE.getNumber());
        dynamicObject.set("billno", billControlTraceIdInfo.getId());
        return dynamicObject;
    }

    /**
     * Load-or-create keyed on the id, so converting the same id again writes to the same stored
     * record instead of creating another one.
     */
    private DynamicObject getDynamicObject(Long id) {
        if (QueryServiceHelper.exists("fpm_controltraceinfo", id)) {
            return TmcDataServiceHelper.loadSingle(id, "fpm_controltraceinfo");
        }
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_controltraceinfo");
        dynamicObject.set("id", id);
        return dynamicObject;
    }
}
