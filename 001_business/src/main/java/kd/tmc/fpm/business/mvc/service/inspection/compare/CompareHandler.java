package kd.tmc.fpm.business.mvc.service.inspection.compare;

/**
 * 数据比对处理器
 */
public interface CompareHandler {
    /**
     * 实现链式调用核心逻辑
     *
     * @param chain   执行链
     * @param context 检查上下文
     */
    void doHandle(InspectChainContext context, InspectHandlerChain chain);

    /**
     * 是否允许跳过
     *
     * @param context 检查上下文
     */
    boolean isSkip(InspectChainContext context);

}
