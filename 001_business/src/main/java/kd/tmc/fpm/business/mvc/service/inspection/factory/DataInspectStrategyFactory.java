/*
 * Maps one control config item of an inspection to the strategy that checks its plan execution
 * operation type. There are three pre-occupy operations (write, delete, release) and three actual
 * ones (write, cancel, release). Each call creates a new strategy bound to the given context, so
 * strategies for different items of the same config share that context. Any other operation type
 * raises UnsupportedOperationException.
 */
package kd.tmc.fpm.business.mvc.service.inspection.factory;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlConfig;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.strategy.IDataInspectStrategy;
import kd.tmc.fpm.business.mvc.service.inspection.strategy.impl.ActualCancelDataInspectStrategy;
import kd.tmc.fpm.business.mvc.service.inspection.strategy.impl.ActualDataInspectStrategy;
import kd.tmc.fpm.business.mvc.service.inspection.strategy.impl.ActualReleaseDataInspectStrategy;
import kd.tmc.fpm.business.mvc.service.inspection.strategy.impl.OccupyCancelDataInspectStrategy;
import kd.tmc.fpm.business.mvc.service.inspection.strategy.impl.OccupyDataInspectStrategy;
import kd.tmc.fpm.business.mvc.service.inspection.strategy.impl.OccupyReleaseDataInspectStrategy;

/**
 * 核对策略创建工厂
 */
public class DataInspectStrategyFactory {

    public static IDataInspectStrategy getDataInspectStrategy(
            InspectContext inspectContext, InspectControlConfig.InspectControlConfigItem inspectControlConfigItem) {
        // The strategy depends only on the item's operation type; the item itself is not passed on
        // to the strategy.
        PlanExecuteOpType planExecuteOpType = inspectControlConfigItem.getPlanExecuteOpType();
        // A null operation type makes the switch throw NullPointerException rather than reach the
        // default branch.
        switch (planExecuteOpType) {
            case PRE_OCCUPY_WRITE :
                return new OccupyDataInspectStrategy(inspectContext);
            case PRE_OCCUPY_DELETE :
                return new OccupyCancelDataInspectStrategy(inspectContext);
            case PRE_OCCUPY_RELEASE:
                return new OccupyReleaseDataInspectStrategy(inspectContext);
            case WRITE:
                return new ActualDataInspectStrategy(inspectContext);
            case CANCEL:
                return new ActualCancelDataInspectStrategy(inspectContext);
            case RELEASE:
                return new ActualReleaseDataInspectStrategy(inspectContext);
            default:
                // Operation types without a strategy fail here with no message.
                throw new UnsupportedOperationException();
        }
    }
}
