/*
 * A step that examines a batch of bills against their trace id info and may change either one;
 * steps compare by an integer order, ascending, with 0 as the default.
 */
package kd.tmc.fpm.business.mvc.service.control.trace;

import java.util.List;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;

/**
 * @Description 控制链路id生成策略接口
 */
public interface IControlTraceStrategy extends Comparable<IControlTraceStrategy> {

    void processControlTraceIds(List<BillBizInfo> billBizInfoList, ControlTraceIdInfo controlTraceIdInfo);

    default int getOrder() {
        return 0;
    }

    @Override
    default int compareTo(IControlTraceStrategy o) {
        return Integer.compare(getOrder(), o.getOrder());
    }
}
