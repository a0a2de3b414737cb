package kd.tmc.fpm.business.domain.service;

/**
 * Applies a change to an entity of type T.
 */
public interface IUpdateEntity<T> {
    /**
     * 抽象修改实体的方法
     * @param t
     */
    void update(T t);
}
