/*
 * Base for decorators over a control execution strategy. It keeps the wrapped strategy and by
 * default forwards the before-control hook, validation and record handling to it. Through the
 * parent copy constructor the decorator also shares the wrapped strategy's context, delegate and
 * result, so subclasses can add work around these calls.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Objects;

import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public abstract class AbstractDecorationControlExecuteStrategy extends AbstractControlExecuteStrategy {

    protected AbstractControlExecuteStrategy abstractControlExecuteStrategy;

    public AbstractDecorationControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
        this.abstractControlExecuteStrategy = controlExecuteStrategy;
    }

    /**
     * 写入控制的时候需要使用
     */
    @Override
    public void beforeDoControl() {
        // Forwards the hook to the wrapped strategy when one is held; a subclass that overrides
        // this must call super to keep that step.
        if (Objects.nonNull(this.abstractControlExecuteStrategy)) {
            this.abstractControlExecuteStrategy.beforeDoControl();
        }
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        if (Objects.nonNull(this.abstractControlExecuteStrategy)) {
            return this.abstractControlExecuteStrategy.validate();
        }
        return super.validate();
    }

    /**
     * 获取需要创建的实体数据
     */
    @Override
    public ControlUpdateInfo handleRecord() {
        if (Objects.nonNull(this.abstractControlExecuteStrategy)) {
            return this.abstractControlExecuteStrategy.handleRecord();
        }
        return super.handleRecord();
    }
}
