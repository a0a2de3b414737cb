/*
 * Narrows IConverter to DynamicObject sources, the type each converter here reads.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import kd.bos.dataentity.entity.DynamicObject;

public interface Converter<T> extends IConverter<T, DynamicObject> {
}
