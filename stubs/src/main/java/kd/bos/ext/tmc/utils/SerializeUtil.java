package kd.bos.ext.tmc.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

/**
 * Stand-in for the treasury extension's serialization helper: reads an object of the given class
 * from JSON text (class names written into the text are honoured).
 */
public final class SerializeUtil {

    private SerializeUtil() {
    }

    public static <T> T deserialize(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz, Feature.SupportAutoType);
    }
}
