package kd.tmc.fpm.business.cache.serialize;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

/**
 * Serializes any object with fastjson's default settings.
 */
public class CommonSerializer<T> implements IFpmSerializer<T> {

    @Override
    public String serialize(T object) {
        return JSON.toJSONString(object);
    }

    @Override
    public T deserialize(String serializeStr) {
        // The type argument is erased in this anonymous TypeReference, so the result is the
        // generic structure fastjson builds rather than an instance of the caller's T.
        return JSON.parseObject(serializeStr, new TypeReference<T>(){}, new Feature[0]);
    }
}
