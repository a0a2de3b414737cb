/*
 * Exposes inspection and repair actions. execute hands the header to a biz service obtained once
 * from FpmServiceFactory. repair turns the header into a RepairContext, lets
 * DataRepairServiceFactory pick a repair service from that context, and runs that service with the
 * same context.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;
import kd.tmc.fpm.business.domain.model.inspection.header.RepairHeader;
import kd.tmc.fpm.business.mvc.controller.IInspectionController;
import kd.tmc.fpm.business.mvc.service.inspection.IInspectionExecuteBizService;
import kd.tmc.fpm.business.mvc.service.inspection.context.RepairContext;
import kd.tmc.fpm.business.mvc.service.inspection.factory.DataRepairServiceFactory;
import kd.tmc.fpm.business.mvc.service.inspection.factory.InspectContextFactory;
import kd.tmc.fpm.business.mvc.service.inspection.repair.IInspectDataRepair;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class InspectionController implements IInspectionController {

    private final IInspectionExecuteBizService inspectionExecuteBizService;

    public InspectionController(){
        inspectionExecuteBizService = FpmServiceFactory.getBizService(IInspectionExecuteBizService.class);
    }

    @Override
    public void execute(InspectHeader header) {
        inspectionExecuteBizService.execute(header);
    }

    @Override
    public void repair(RepairHeader header){
        RepairContext repairContext = InspectContextFactory.getRepairContext(header);
        IInspectDataRepair inspectDataRepairService = DataRepairServiceFactory.getInspectDataRepairService(repairContext);
        inspectDataRepairService.inspectDataRepair(repairContext);
    }
}
