package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * 执行参数后处理器
 */
public interface IControlExecuteParamPostProcessor {
    /**
     * 处理内部转化的执行参数
     * @param controlContext 内部上下文
     * @param params 内部执行参数
     */
    void postProcess(ControlContext controlContext, List<ControlExecuteParam> params);

    /**
     * 决定此处理器的顺序
     * @return 顺序
     */
    default int getOrder() {
        // Default order for processors that do not override it; processors with equal order have
        // no defined relative order here.
        return 0;
    }

    /**
     * 传入参数后处理器的名字
     * @return 名字
     */
    default String getName() {
        // Defaults to the simple class name, so two processors with the same simple name in
        // different packages share a name.
        return this.getClass().getSimpleName();
    }
}
