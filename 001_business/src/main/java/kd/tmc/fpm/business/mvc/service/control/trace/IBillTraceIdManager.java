/*
 * Contract for building, in one call, the control trace id info for a batch of business bills.
 */
package kd.tmc.fpm.business.mvc.service.control.trace;

import java.util.List;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;

public interface IBillTraceIdManager {
    ControlTraceIdInfo getControlTraceIdInfo(List<BillBizInfo> billBizInfoList);
}
