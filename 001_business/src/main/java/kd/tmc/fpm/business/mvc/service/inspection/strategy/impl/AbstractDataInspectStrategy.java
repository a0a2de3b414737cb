/*
 * Gives inspection strategies a shared InspectContext and lets one strategy wrap another in a
 * chain. The base handler hands the call to the wrapped strategy when one is set, so that
 * strategy's result is carried forward. Otherwise it starts an empty InspectControlResult from the
 * param's entity type and configured execute op type. Subclasses call super.handler first and then
 * add their findings to that same result.
 */
package kd.tmc.fpm.business.mvc.service.inspection.strategy.impl;

import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlResult;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;
import kd.tmc.fpm.business.mvc.service.inspection.strategy.IDataInspectStrategy;

/**
 * 巡检数据处理策略抽象类
 *
 */
public abstract class AbstractDataInspectStrategy implements IDataInspectStrategy {

    protected static final Log logger = LogFactory.getLog(AbstractDataInspectStrategy.class);

    protected InspectContext inspectContext;

    /**
     * The wrapped strategy; it stays null when the context constructor is used.
     */
    private AbstractDataInspectStrategy abstractDataInspectStrategy;

    public AbstractDataInspectStrategy(InspectContext inspectContext) {
        this.inspectContext = inspectContext;
    }

    public AbstractDataInspectStrategy(AbstractDataInspectStrategy abstractDataInspectStrategy) {
        this.abstractDataInspectStrategy = abstractDataInspectStrategy;
        // The context is copied from the wrapped strategy so every strategy in the chain reads the
        // same context, and a null argument throws a NullPointerException here.
        this.inspectContext = abstractDataInspectStrategy.inspectContext;
    }

    @Override
    public InspectControlResult handler(InspectParam inspectParam) {
        if (Objects.nonNull(abstractDataInspectStrategy)) {
            return abstractDataInspectStrategy.handler(inspectParam);
        }
        return new InspectControlResult(inspectParam.getEntityType(), inspectParam.getInspectControlConfigItem().getPlanExecuteOpType());
    }

}
