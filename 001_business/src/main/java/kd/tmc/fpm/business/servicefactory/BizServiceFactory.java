/*
 * Contract for fetching a service object by the interface class asked for.
 */
package kd.tmc.fpm.business.servicefactory;

public interface BizServiceFactory {

    <T> T getService(Class<T> clz);

}
