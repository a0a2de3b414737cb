/*
 * Declares one control execution strategy. beforeDoControl is the preparation step, validate
 * returns the check result as a ControlResult, and handleRecord builds the update data without
 * saving it.
 */
package kd.tmc.fpm.business.mvc.service;

import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public interface IControlExecuteStrategy {


    /**
     * 在执行流程之前的准备工作
     */
    void beforeDoControl();

    /**
     * 执行逻辑，做一系列的校验
     * @return 校验结果
     */
    FpmOperateResult<ControlResult> validate();

    /**
     * 处理更新数据的流程,不落库
     * @return 更新数据
     */
    ControlUpdateInfo handleRecord();
}
