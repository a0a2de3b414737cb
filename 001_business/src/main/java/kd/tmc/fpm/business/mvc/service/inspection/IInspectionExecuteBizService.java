/*
 * Declares one operation that runs the inspection described by an InspectHeader.
 */
package kd.tmc.fpm.business.mvc.service.inspection;

import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;

public interface IInspectionExecuteBizService {

    void execute(InspectHeader header);

}
