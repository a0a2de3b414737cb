package kd.tmc.fpm.business.cache.serialize;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.lang.reflect.Type;

/**
 * Serializes any object with fastjson's default settings; it reads back as the type given.
 */
public class CommonSerializer<T> implements IFpmSerializer<T> {

    private Type type;

    public CommonSerializer(Type type) {
        this.type = type;
    }

    @Override
    public String serialize(T object) {
        return JSON.toJSONString(object);
    }

    @Override
    public T deserialize(String serializeStr) {
        return JSON.parseObject(serializeStr, type, new Feature[0]);
    }
}
