/*
 * Maps plan execute operation types to builders that nest control execute strategies as decorators
 * around a core strategy for that operation. getControlStrategy reads the operation type from the
 * context and builds a fresh chain for that context. wrapIfNeed then adds outer layers: a
 * failed-parameter processor, an update-info writer unless the type is an occupy type, and finally
 * either a fast-fail or a failover layer chosen by isOccupyOp. A type with no registered builder
 * is rejected with a KDBizException.
 */
package kd.tmc.fpm.business.mvc.service.control.factory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.mvc.service.IControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.impl.AbstractControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.ActualCancelControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.ActualReleaseControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.ActualWriteControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.ControlUpdateInfoWriteExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.DetailCurrentControlDataFillControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.FailedControlExecuteParamProcessControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.FailoverControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.FastFailControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.GenericReleaseControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.MatchInfoReportDataSelectorControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.NewMatchInfoBackFillControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.PlanExecuteRecordBackFillControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.PreOccupyCancelControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.PreOccupyControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.PreOccupyReleaseControlExecuteStrategy;

/**
 * description:控制策略工厂
 */
public class ControlStrategyFactory {

    /**
     * Values are functions rather than shared instances, so every call builds new strategy objects
     * bound to its own ControlContext; six types are registered and the map is read-only once
     * static initialization ends.
     */
    private static final Map<PlanExecuteOpType, Function<ControlContext, IControlExecuteStrategy>> STRATEGY_MAP;

    static {
        Map<PlanExecuteOpType, Function<ControlContext, IControlExecuteStrategy>> strategyMap = new HashMap<>(16);
        //预占单下发
        strategyMap.put(PlanExecuteOpType.PRE_OCCUPY_WRITE, ctx -> new NewMatchInfoBackFillControlExecuteStrategy(new MatchInfoReportDataSelectorControlExecuteStrategy(new PreOccupyControlExecuteStrategy(ctx))));
        //实单下发
        strategyMap.put(PlanExecuteOpType.WRITE, ctx -> new NewMatchInfoBackFillControlExecuteStrategy(new MatchInfoReportDataSelectorControlExecuteStrategy(new ActualWriteControlExecuteStrategy(ctx))));

        //预占单删除
        strategyMap.put(PlanExecuteOpType.PRE_OCCUPY_DELETE, ctx -> new PlanExecuteRecordBackFillControlExecuteStrategy(new DetailCurrentControlDataFillControlExecuteStrategy(new PreOccupyCancelControlExecuteStrategy(ctx))));
        //预占单释放
        strategyMap.put(PlanExecuteOpType.PRE_OCCUPY_RELEASE, ctx -> new GenericReleaseControlExecuteStrategy(new PreOccupyReleaseControlExecuteStrategy(ctx)));

        //实单删除
        strategyMap.put(PlanExecuteOpType.CANCEL, ctx -> new PlanExecuteRecordBackFillControlExecuteStrategy(new ActualCancelControlExecuteStrategy(ctx)));
        //实单释放
        strategyMap.put(PlanExecuteOpType.RELEASE, ctx -> new GenericReleaseControlExecuteStrategy(new ActualReleaseControlExecuteStrategy(ctx)));
        STRATEGY_MAP = Collections.unmodifiableMap(strategyMap);
    }

    /**
     * 根据业务操作类型获取对应的控制策略
     *
     * @param controlContext 执行参数上下文
     * @return 返回业务单据对应的控制策略
     */
    public static IControlExecuteStrategy getControlStrategy(ControlContext controlContext) {
        PlanExecuteOpType planExecuteOpType = controlContext.getPlanExecuteOpType();
        // A type with no builder fails here instead of producing a null strategy.
        if (!STRATEGY_MAP.containsKey(planExecuteOpType)) {
            throw new KDBizException("PlanExecuteOpType:" + planExecuteOpType.getValue() + " strategy not register");
        }
        return wrapIfNeed(controlContext, STRATEGY_MAP.get(planExecuteOpType).apply(controlContext));
    }

    /**
     * 封装递归入口策略执行基础业务
     *
     * @param controlExecuteStrategy 业务单据对应的具体策略
     * @return 返回具体的策略链
     */
    private static IControlExecuteStrategy wrapIfNeed(ControlContext controlContext, IControlExecuteStrategy controlExecuteStrategy) {
        // The outer layers take an AbstractControlExecuteStrategy, so they are added only when the
        // built chain is one; any other implementation is returned unwrapped.
        if (!(controlExecuteStrategy instanceof AbstractControlExecuteStrategy)) {
            return controlExecuteStrategy;
        }
        AbstractControlExecuteStrategy strategy = (AbstractControlExecuteStrategy) controlExecuteStrategy;
        // Example: if the WRITE chain is an AbstractControlExecuteStrategy and isOccupy is false,
        // the result is error layer, then failed-parameter processor, then update-info writer,
        // then the WRITE chain; with isOccupy true the update-info writer is left out.
        if (controlContext.getPlanExecuteOpType().isOccupy()) {
            return wrapProcessError(controlContext, new FailedControlExecuteParamProcessControlExecuteStrategy(strategy));
        }
        return wrapProcessError(controlContext, new FailedControlExecuteParamProcessControlExecuteStrategy(new ControlUpdateInfoWriteExecuteStrategy(strategy)));

    }

    private static IControlExecuteStrategy wrapProcessError(ControlContext controlContext, AbstractControlExecuteStrategy strategy) {
        // The error layer is outermost in every wrapped chain: fast-fail when isOccupyOp is true,
        // failover otherwise.
        if (controlContext.getPlanExecuteOpType().isOccupyOp()) {
            return new FastFailControlExecuteStrategy(strategy);
        }
        return new FailoverControlExecuteStrategy(strategy);
    }

}
