/*
 * Base for control execution strategies. Each instance holds a control context, a delegate built
 * from that context, and a control result. The default hooks do nothing or return neutral values,
 * so a subclass overrides only the steps it needs. The copy constructor lets a wrapper share those
 * three objects with the strategy it wraps.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;

/**
 * @Description 控制执行策略抽象类
 */
public abstract class AbstractControlExecuteStrategy implements IControlExecuteStrategy {

    protected ControlContext controlContext;
    protected static final Log logger = LogFactory.getLog(AbstractControlExecuteStrategy.class);

    protected ControlStrategyDelegate controlStrategyDelegate;

    /**
     * 需要给到每个子类
     */
    protected ControlResult controlResult;

    /**
     * Creates a new delegate and an empty result for each strategy, so two strategies built from
     * the same context keep separate results.
     */
    public AbstractControlExecuteStrategy(ControlContext controlContext) {
        this.controlContext = controlContext;
        this.controlStrategyDelegate = new ControlStrategyDelegate(controlContext);
        this.controlResult = new ControlResult();
    }

    /**
     * 装饰器模式使用，复用被装饰策略的上下文、委托与控制结果
     */
    public AbstractControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        // Copies references, not objects, so afterwards the wrapper and the wrapped strategy write
        // into the same controlResult.
        this.controlContext = controlExecuteStrategy.controlContext;
        this.controlStrategyDelegate = controlExecuteStrategy.controlStrategyDelegate;
        this.controlResult = controlExecuteStrategy.controlResult;
    }

    /**
     * 写入控制的时候需要使用
     */
    @Override
    public void beforeDoControl() {

    }

    /**
     * Returns success around controlResult, so whatever a subclass has put into that result is
     * passed on to the caller.
     */
    @Override
    public FpmOperateResult<ControlResult> validate() {
        return FpmOperateResult.success(controlResult);
    }

    /**
     * 获取需要创建的实体数据
     */
    @Override
    public ControlUpdateInfo handleRecord() {
        //详细实现由子策略实现
        return new ControlUpdateInfo();
    }
}
