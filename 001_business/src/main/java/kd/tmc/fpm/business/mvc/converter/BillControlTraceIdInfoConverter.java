/*
 * Copies the id, business bill id, entity type and control trace id of a control trace info record
 * into a new BillControlTraceIdInfo; no other field of the record is read.
 */
package kd.tmc.fpm.business.mvc.converter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.control.BillControlTraceIdInfo;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

public class BillControlTraceIdInfoConverter implements IConverter<BillControlTraceIdInfo, DynamicObject> {

    @Override
    public BillControlTraceIdInfo convert(DynamicObject dynamicObject) {
        BillControlTraceIdInfo controlTraceIdInfo = new BillControlTraceIdInfo();
        controlTraceIdInfo.setId(dynamicObject.getLong("id"));
        controlTraceIdInfo.setBusinessBillId(dynamicObject.getLong("businessbillid"));
        controlTraceIdInfo.setEntityType(dynamicObject.getString("entitytype"));
        controlTraceIdInfo.setControlTraceId(dynamicObject.getLong("controltraceid"));
        return controlTraceIdInfo;
    }
}
