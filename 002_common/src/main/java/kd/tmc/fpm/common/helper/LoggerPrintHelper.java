/*
 * Turns dynamic objects, beans and collections into strings to embed in log messages. Most methods
 * drop null elements before formatting. Each method catches any exception, logs it through the
 * shared logger and returns whatever it had built: an empty string or the text appended so far.
 * The varargs overloads filter their arguments and then delegate to the matching Collection
 * overload. The JSON methods share one set of fastjson options from getSerializeFeature.
 */
package kd.tmc.fpm.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/**
 * 用于打印日志的工具类。
 */
public class LoggerPrintHelper {

    /**
     * Used only to record formatting failures; the produced strings are returned to the caller,
     * not logged here.
     */
    private static Log logger = LogFactory.getLog(LoggerPrintHelper.class);

    /**
     * 输出动态对象的日志，元数据标准的格式。
     *
     * @param objs 动态对象，可多个，为空也不会报错
     */
    public static String printDyObjLogger(DynamicObject... objs) {
        // The result stays empty when no argument is non-null or when serialization throws.
        String serializeStr = "";
        try {
            List<DynamicObject> dyns = Arrays.stream(objs).filter(Objects::nonNull).collect(Collectors.toList());
            if(dyns.size() > 0){
                // All objects are serialized with the DynamicObjectType of the first non-null one.
                // For example, passing (null, a, b) serializes a and b using a's type.
                serializeStr = DynamicObjectSerializeUtil.serialize(dyns.toArray(new DynamicObject[0]), dyns.get(0).getDynamicObjectType());
            }
        } catch (Exception e) {
            logger.error("Failed to print the JSON log for the DynamicObject object: ", e);
        }
        return serializeStr;
    }

    /**
     * 输出动态对象的日志，元数据标准的toString。
     *
     * @param objs 动态对象，可多个，为空也不会报错
     */
    public static String printDyObjLoggerByToString(DynamicObject... objs) {
        StringBuilder sb = new StringBuilder();
        try {
            List<DynamicObject> dyns = Arrays.stream(objs).filter(Objects::nonNull).collect(Collectors.toList());
            if(dyns.size() > 0){
                // Each object's text is followed by ";\n". For example, two objects produce
                // "A;\nB;\n".
                dyns.stream().forEach(o -> sb.append(Optional.ofNullable(o).map(e -> e.toString()).orElseGet(() -> "-")).append(";\n"));
            }
        } catch (Exception e) {
            logger.error("Failed to print the tostring log for the DynamicObject object: ", e);
        }
        return sb.toString();
    }

    /**
     * 输出集合的日志，JSON格式。
     *
     * @param collection 集合
     */
    public static <T> String printCollectionLogger(Collection<T> collection) {
        String loggerStr = "";
        try {
            // A null collection gives "". Unlike printObjectLoggerByJSON, null elements are not
            // filtered out here.
            loggerStr = Optional.ofNullable(collection).map(o -> JSON.toJSONString(o, getSerializeFeature())).orElseGet(() -> "");
        } catch (Exception e) {
            logger.error("Failed to print the JSON log for the collection: ", e);
        }
        return loggerStr;
    }

    /**
     * 输出对象的日志，JSON格式。
     *
     * @param objs 自定义的对象
     */
    public static <T> String printObjectLoggerByJSON(T... objs) {
        String loggerStr = "";
        try {
            // The nested call has its own try block, so its failures are logged there and come
            // back as "".
            List<T> objects = Arrays.stream(objs).filter(Objects::nonNull).collect(Collectors.toList());
            loggerStr = printObjectLoggerByJSON(objects);
        } catch (Exception e) {
            logger.error("Failed to print the JSON log for the custom object: ", e);
        }
        return loggerStr;
    }

    /**
     * 输出对象的日志，JSON格式。
     *
     * @param objects 自定义的对象
     */
    public static <T> String printObjectLoggerByJSON(Collection<T> objects) {
        String loggerStr = "";
        try {
            // The parameter is replaced with a filtered copy. A null collection throws here, and
            // the exception is caught and logged, so the method returns "".
            objects = objects.stream().filter(Objects::nonNull).collect(Collectors.toList());
            loggerStr = JSON.toJSONString(objects, getSerializeFeature());
        } catch (Exception e) {
            logger.error("Failed to print the JSON log for the custom object: ", e);
        }
        return loggerStr;
    }

    /**
     * 输出 自定义bean对象的日志，toString格式。输出对象一定要重写toString方法。
     *
     * @param objs 自定义的对象
     */
    public static <T> String printObjectLoggerByToString(T... objs) {
        String loggerStr = "";
        try {
            List<T> objects = Arrays.stream(objs).filter(Objects::nonNull).collect(Collectors.toList());
            loggerStr = printObjectLoggerByToString(objects);
        } catch (Exception e) {
            logger.error("Failed to print the tostring log for the custom object: ", e);
        }
        return loggerStr;
    }

    /**
     * 输出 自定义bean对象的日志，toString格式。输出对象一定要重写toString方法。
     *
     * @param objects 自定义的对象
     */
    public static <T> String printObjectLoggerByToString(Collection<T> objects) {
        StringBuilder sb = new StringBuilder();
        try {
            objects = objects.stream().filter(Objects::nonNull).collect(Collectors.toList());
            // If a toString call throws partway through, the text already appended for the earlier
            // objects is still returned.
            objects.stream().forEach(object -> sb.append(object.toString()).append(";\n"));
        } catch (Exception e) {
            logger.error("Failed to print the tostring log for the custom object: ", e);
        }
        return sb.toString();
    }

    /**
     * Returns a new array on every call. It ignores getters without a backing field, writes type
     * names for nested objects but not the root, and keeps map entries whose values are null.
     */
    private static SerializerFeature[] getSerializeFeature() {
        return new SerializerFeature[]{
                SerializerFeature.IgnoreNonFieldGetter,
                SerializerFeature.WriteClassName,
                SerializerFeature.NotWriteRootClassName,
                SerializerFeature.WriteMapNullValue
        };
    }
}
