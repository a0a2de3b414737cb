/*
 * Generic one-method contract that maps an input of type T to R.
 */
package kd.tmc.fpm.business.domain.service;

public interface IServiceDataProvider<T,R> {
    R getData(T t);
}
