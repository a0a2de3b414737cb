/*
 * Generic one-way conversion contract from a source S to a target T.
 */
package kd.tmc.fpm.business.mvc.converter.control;

/**
 * entity与体系内部对象的转换
 *
 */
public interface IConverter<T, S> {

    T convert(S dynamicObject);
}
