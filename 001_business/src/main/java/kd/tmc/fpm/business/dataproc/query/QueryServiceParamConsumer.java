/*
 * Callback that receives an object of type T to set query parameters on.
 */
package kd.tmc.fpm.business.dataproc.query;

/**
 * 查询服务参数设置
 *
 */
public interface QueryServiceParamConsumer<T> {

     void accept(T t);
}
