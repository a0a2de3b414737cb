/*
 * Static entry points that look up a converter from ConverterFactory and apply it to one object or
 * a list. The DynamicObject overloads use Converter and can reload rows from the database first.
 * The generic overloads use IConverter, chosen by target class and the source's runtime class. The
 * WithArgs forms also pass extra arguments to the factory.
 */
package kd.tmc.fpm.business.mvc.converter.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.converter.control.factory.ConverterFactory;

/**
 * 自定义转换类的工具类
 */
public class ConverterUtils {

    /**
     * 单个对象正向转换
     * @param clazz
     * @param dynamicObject
     * @param <T>
     * @return
     */
    public static <T> T convert(Class<T> clazz, DynamicObject dynamicObject) {
        return convert(clazz, dynamicObject, false);
    }

    /**
     * A null input returns null before any lookup. With needQuery set, the row is loaded again by
     * its primary key using the entity type named by the object itself, so the converter sees the
     * stored data rather than the object that was passed in.
     */
    public static <T> T convert(Class<T> clazz, DynamicObject dynamicObject, boolean needQuery) {
        if (Objects.isNull(dynamicObject)) {
            return null;
        }
        if (needQuery) {
            dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(),
                    EntityMetadataCache.getDataEntityType(dynamicObject.getDataEntityType().getName()));
        }
        Converter<T> converter = ConverterFactory.getConverter(clazz);
        return converter.convert(dynamicObject);
    }

    public static <T> List<T> convert(Class<T> clazz, Collection<DynamicObject> dynamicObjectCollection) {
        return convert(clazz, dynamicObjectCollection, false);
    }

    /**
     * A null or empty collection returns an empty list.
     */
    public static <T> List<T> convert(Class<T> clazz, Collection<DynamicObject> dynamicObjectCollection, boolean needQuery) {
        if (Objects.isNull(dynamicObjectCollection) || dynamicObjectCollection.isEmpty()) {
            return Collections.emptyList();
        }
        if (needQuery) {
            // The entity type for the batch load comes from the first element only, so all rows
            // are expected to share that entity type.
            DynamicObject next = dynamicObjectCollection.iterator().next();
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(dynamicObjectCollection.stream().map(DataEntityBase::getPkValue).toArray(),
                    EntityMetadataCache.getDataEntityType(next.getDataEntityType().getName()));
            dynamicObjectCollection = Arrays.asList(dynamicObjects);
        }
        Converter<T> converter = ConverterFactory.getConverter(clazz);
        return dynamicObjectCollection
                .stream()
                .map(converter::convert)
                .collect(Collectors.toList());
    }


    /**
     * The converter is chosen by the source's runtime class. Unlike the list forms, a null result
     * from the converter is returned as is.
     */
    public static <T, S> T convert(Class<T> clazz, S source) {
        if (Objects.isNull(source)) {
            return null;
        }
        IConverter<T, S> converter = ConverterFactory.getIConverter(clazz, source.getClass());
        return converter.convert(source);
    }

    /**
     * The converter is picked from the first element's runtime class and used for every element.
     * Elements that convert to null are left out, so the result can be shorter than the input.
     */
    public static <T, S> List<T> convertList(Class<T> clazz, List<S> source) {
        if (EmptyUtil.isEmpty(source)) {
            return Collections.emptyList();
        }
        S s = source.get(0);
        IConverter<T, S> converter = ConverterFactory.getIConverter(clazz, s.getClass());
        return source.stream().map(converter::convert).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * A null source returns null. A null or empty argument array falls back to the plain convert,
     * which looks up the converter without arguments.
     */
    public static <T, S> T convertWithArgs(Class<T> clazz, S source, Object... args) {
        if (Objects.isNull(source)) {
            return null;
        }
        if (Objects.isNull(args) || args.length == 0) {
            return convert(clazz, source);
        }
        IConverter<T, S> converter = ConverterFactory.getIConverterWithArgs(clazz, source.getClass(), args);
        return converter.convert(source);
    }

    /**
     * Same fallback as convertWithArgs. Otherwise one converter, built from the first element's
     * class and the arguments, is applied to every element, and null results are filtered out.
     */
    public static <T, S> List<T> convertListWithArgs(Class<T> clazz, List<S> source, Object... args) {
        if (EmptyUtil.isEmpty(source)) {
            return Collections.emptyList();
        }
        if (Objects.isNull(args) || args.length == 0) {
            return convertList(clazz, source);
        }
        S s = source.get(0);
        IConverter<T, S> converter = ConverterFactory.getIConverterWithArgs(clazz, s.getClass(), args);
        return source.stream().map(converter::convert).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
