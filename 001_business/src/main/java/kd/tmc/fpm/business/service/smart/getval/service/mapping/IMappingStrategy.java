/*
 * Two-step contract: process computes the mapping, and getResult then returns what it produced.
 */
package kd.tmc.fpm.business.service.smart.getval.service.mapping;

/**
 * 映射策略
 */
public interface IMappingStrategy<T> {
    void process();

    T getResult();
}
