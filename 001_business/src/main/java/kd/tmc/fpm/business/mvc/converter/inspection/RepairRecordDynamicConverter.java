/*
 * Turns a RepairRecord model into one row of the repair_entry entry of a new fpm_inspection_log
 * object, in the same way as RepairRecordDetailDynamicConverter.
 */
package kd.tmc.fpm.business.mvc.converter.inspection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.inspection.log.RepairRecord;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

public class RepairRecordDynamicConverter implements IConverter<DynamicObject, RepairRecord> {

    @Override
    public DynamicObject convert(RepairRecord repairRecord) {
        // As there, the parent log is created only to obtain the row and is not returned.
        DynamicObject logDy = TmcDataServiceHelper.newDynamicObject("fpm_inspection_log");
        DynamicObjectCollection dynamicObjectCollection = logDy.getDynamicObjectCollection("repair_entry");
        DynamicObject dynamicObject = dynamicObjectCollection.addNew();
        fillProp(dynamicObject, repairRecord);
        return dynamicObject;
    }

    private void fillProp(DynamicObject dynamicObject, RepairRecord repairRecord) {
        dynamicObject.set("id", repairRecord.getId());
        dynamicObject.set("repair_repairdate", repairRecord.getRepairDate());
        // The executor is set as a new bos_user object holding only the user id, without loading
        // the user record.
        DynamicObject user = TmcDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", repairRecord.getExecuteMan());
        dynamicObject.set("repair_executeman", user);
        dynamicObject.set("repair_executeresult", repairRecord.getExecuteResult());
        dynamicObject.set("repair_failedbills", repairRecord.getFailedBills());
        dynamicObject.set("repair_executeresult", repairRecord.getRepairCountInfo());
    }
}
