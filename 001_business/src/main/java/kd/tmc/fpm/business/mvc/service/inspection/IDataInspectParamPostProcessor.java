/*
 * Declares one hook, postProcess, which takes an inspection context and an inspection parameter
 * and returns nothing.
 */
package kd.tmc.fpm.business.mvc.service.inspection;

import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

public interface IDataInspectParamPostProcessor {
    void postProcess(InspectContext context, InspectParam param);

}
