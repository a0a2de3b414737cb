/*
 * Declares a single inspection call that returns a log typed to a BaseLog subtype.
 */
package kd.tmc.fpm.business.mvc.service.inspection;

import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;

public interface IDataInspectService<T extends BaseLog> {
    T dataInspect();
}
