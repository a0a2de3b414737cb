/*
 * Declares one check of whether a ControlTime has configuration for a given operation string,
 * detail config and execution op type.
 */
package kd.tmc.fpm.business.mvc.service;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ControlTime;

/**
 * 可执行时间描述
 */
public interface IExecuteTimeService {

    boolean hasConfig(ControlTime controlTime,
                      String op, String detailConfig,
                      PlanExecuteOpType opType);
}
