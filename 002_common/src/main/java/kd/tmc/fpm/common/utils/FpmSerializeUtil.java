/*
 * Converts objects to and from JSON with fastjson: serialize writes each object's class name and
 * skips getters with no backing field, and deserialize enables auto-type so those names pick the
 * concrete class; deepCopy chains the two, so a copy holds only what survives that round trip.
 */
package kd.tmc.fpm.common.utils;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * @description: 序列化工具，写入类名以便接口类型的字段能还原为原来的实现类
 */
public class FpmSerializeUtil {

    public static String serialize(Object object) {
        return JSON.toJSONString(object, SerializerFeature.WriteClassName, SerializerFeature.IgnoreNonFieldGetter);
    }

    public static <T> T deserialize(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz, Feature.SupportAutoType);
    }

    /**
     * Unlike deserialize, this passes no parser feature.
     */
    public static <T> List<T> deserializeList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }

    public static <T> T deepCopy(T object, Class<T> clazz) {
        return deserialize(serialize(object), clazz);
    }
}
