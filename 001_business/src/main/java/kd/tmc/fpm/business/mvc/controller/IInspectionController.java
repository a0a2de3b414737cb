/*
 * Contract with two entry points: execute takes an InspectHeader and repair takes a RepairHeader.
 */
package kd.tmc.fpm.business.mvc.controller;

import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;
import kd.tmc.fpm.business.domain.model.inspection.header.RepairHeader;

public interface IInspectionController {

    void execute(InspectHeader header);

    void repair(RepairHeader header);
}
