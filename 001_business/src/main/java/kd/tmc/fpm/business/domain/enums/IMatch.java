package kd.tmc.fpm.business.domain.enums;

/**
 * @description: 规则匹配器接口
 */
public interface IMatch {

    /**
     * 两个值是否匹配
     * @param input 期望的值
     * @param result 当前节点的值
     * @return
     */
    boolean match(String input, Object result);
}
