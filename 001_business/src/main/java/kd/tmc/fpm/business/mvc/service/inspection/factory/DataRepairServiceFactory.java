/*
 * Chooses the repair service for a repair context from its inspection scope, covering the same
 * three scopes that DataInspectServiceFactory handles. The services are built without arguments,
 * so this factory binds no context to them.
 */
package kd.tmc.fpm.business.mvc.service.inspection.factory;

import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.mvc.service.inspection.context.RepairContext;
import kd.tmc.fpm.business.mvc.service.inspection.repair.AmtConsistencyDataRepairService;
import kd.tmc.fpm.business.mvc.service.inspection.repair.BillComparisonDataRepairService;
import kd.tmc.fpm.business.mvc.service.inspection.repair.BillNotExistDataRepairService;
import kd.tmc.fpm.business.mvc.service.inspection.repair.IInspectDataRepair;

public class DataRepairServiceFactory {
    public static IInspectDataRepair getInspectDataRepairService(RepairContext repairContext) {
        // This scope comes from the header, not the config, because getRepairContext overwrites
        // the config's scope with the header's.
        InspectionScope inspectionScope = repairContext.getInspectionScope();
        switch (inspectionScope) {
            case BILL_INSPECTION:
                return new BillComparisonDataRepairService();
            case BILL_NOT_EXIST:
                return new BillNotExistDataRepairService();
            case REPORT_INSPECTION:
                return new AmtConsistencyDataRepairService();
            default:
                // Unlisted scopes fail here with no message.
                throw new UnsupportedOperationException();
        }
    }
}
