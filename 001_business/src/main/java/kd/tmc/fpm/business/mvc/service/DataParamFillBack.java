/*
 * A callback that takes two values and returns nothing.
 */
package kd.tmc.fpm.business.mvc.service;

public interface DataParamFillBack<T, U> {
    void accept(T t, U u);
}
