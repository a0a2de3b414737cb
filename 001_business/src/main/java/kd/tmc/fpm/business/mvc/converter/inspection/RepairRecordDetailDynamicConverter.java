/*
 * Turns a RepairRecordDetail model into one row of the rdetail_entry entry, copying its ids,
 * entity type, success flag and matching rule id field by field.
 */
package kd.tmc.fpm.business.mvc.converter.inspection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.inspection.log.RepairRecordDetail;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

public class RepairRecordDetailDynamicConverter implements IConverter<DynamicObject, RepairRecordDetail> {

    @Override
    public DynamicObject convert(RepairRecordDetail repairRecordDetail) {
        // A new log object is created only to obtain a row of the entry's type. The caller gets
        // the row alone, attached to that new parent rather than to any existing log.
        DynamicObject logDy = TmcDataServiceHelper.newDynamicObject("fpm_inspection_log");
        DynamicObjectCollection dynamicObjectCollection = logDy.getDynamicObjectCollection("rdetail_entry");
        DynamicObject dynamicObject = dynamicObjectCollection.addNew();
        fillProp(dynamicObject, repairRecordDetail);
        return dynamicObject;
    }

    private void fillProp(DynamicObject dynamicObject, RepairRecordDetail repairRecordDetail) {
        // The row id is taken from the model as is, and no id is generated here.
        dynamicObject.set("id", repairRecordDetail.getId());
        dynamicObject.set("rdetail_repairid", repairRecordDetail.getRepairId());
        dynamicObject.set("rdetail_billid", repairRecordDetail.getBillId());
        dynamicObject.set("rdetail_entitytype", repairRecordDetail.getEntityType());
        dynamicObject.set("rdetail_successflag", repairRecordDetail.isSuccessFlag());
        dynamicObject.set("rdetail_executerecordid", repairRecordDetail.getExecuteRecordId());
        dynamicObject.set("rdetail_matchruleid", repairRecordDetail.getMatchRuleId());
    }
}
