/*
 * Guard checks that throw a KDBizException carrying the caller's message when a condition fails
 * and return quietly otherwise; every other check reduces its test to a boolean and delegates to
 * isTrue, so the exception type is set in one place.
 */
package kd.tmc.fpm.common.utils;

import java.util.Collection;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * @description: 断言工具，不满足时抛出业务异常
 */
public class FpmAssertUtil {

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new KDBizException(message);
        }
    }

    public static void isFalse(boolean expression, String message) {
        isTrue(!expression, message);
    }

    public static void isNotNull(Object object, String message) {
        isTrue(object != null, message);
    }

    /**
     * A null collection or map fails the same as an empty one, so one call covers both.
     */
    public static void isNotEmpty(Collection<?> collection, String message) {
        isTrue(collection != null && !collection.isEmpty(), message);
    }

    public static void isNotEmpty(Map<?, ?> map, String message) {
        isTrue(map != null && !map.isEmpty(), message);
    }
}
