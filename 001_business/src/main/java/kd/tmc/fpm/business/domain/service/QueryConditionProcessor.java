/*
 * Pre-search hook on a query parameter; getOrder defaults to 0.
 */
package kd.tmc.fpm.business.domain.service;

public interface QueryConditionProcessor<T> {
    void beforeSearch(T param);

    default int getOrder() {
        return 0;
    }
}
