/*
 * Contract for producing a new control trace id from one bill's business info.
 */
package kd.tmc.fpm.business.mvc.service.control.trace;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;

/**
 * @Description 控制链路id生成接口
 */
public interface IControlTraceIdGenerator {
    Long generateControlTraceId(BillBizInfo billBizInfo);
}
