/*
 * Decorates another control execution strategy so each handleRecord call first stores the
 * ControlUpdateInfo data from the shared controlContext and fills back its request id, then runs
 * the parent's handling.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.helper.ControlStrategyUpdateInfoHelper;

/**
 * 装饰控制执行策略：处理记录前先写入ControlUpdateInfo数据并回填请求id
 */
public class ControlUpdateInfoWriteExecuteStrategy extends AbstractDecorationControlExecuteStrategy{
    /**
     * @param controlExecuteStrategy 被装饰的执行策略
     */
    public ControlUpdateInfoWriteExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
    }

    @Override
    public ControlUpdateInfo handleRecord() {
        // 处理ControlUpdateInfo
        ControlStrategyUpdateInfoHelper.insertControlUpdateInfoAndFillBackRequestId(this.controlContext,false);
        return super.handleRecord();
    }
}
