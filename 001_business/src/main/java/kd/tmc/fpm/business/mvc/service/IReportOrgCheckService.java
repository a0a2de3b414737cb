/*
 * Exposes a single yes-or-no check on a control context and its execute parameter.
 */
package kd.tmc.fpm.business.mvc.service;

import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

public interface IReportOrgCheckService {

    /**
     * 报表必须是业务组织的子节点
     */
    boolean check(ControlContext context, ControlExecuteParam executeParam);
}
