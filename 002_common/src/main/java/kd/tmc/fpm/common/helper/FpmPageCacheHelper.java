/*
 * Stores typed objects in a form view's page cache as serialized strings through FpmSerializeUtil
 * and reads them back by key. getCacheDatas returns an empty list when the entry is missing or
 * blank. getCacheData passes the raw value, which may be null, straight to deserialize.
 * setCacheData and removeCache write and clear the same keys.
 */
package kd.tmc.fpm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * @description: 页面缓存
 */
public class FpmPageCacheHelper {

    /***
     * @param view 视图
     * @param cacheKey 缓存key
     * @param clazz 缓存数据类型
     * @param <T> 数据类型
     * @return 反序列化后的缓存数据
     */
    public static <T> T getCacheData(IFormView view, String cacheKey, Class<T> clazz) {
        String dataJsonStr = view.getPageCache().get(cacheKey);
        return FpmSerializeUtil.deserialize(dataJsonStr, clazz);
    }

    public static <T> List<T> getCacheDatas(IFormView view, String cacheKey, Class<T> clazz) {
        String dataJsonStr = view.getPageCache().get(cacheKey);
        if(dataJsonStr == null || dataJsonStr.trim().isEmpty()){
            // A new empty list is returned on each call, so callers can add to it without touching
            // the cache.
            return new ArrayList<>(0);
        }
        return FpmSerializeUtil.deserializeList(dataJsonStr, clazz);
    }

    public static <T> void setCacheData(IFormView view, String cacheKey, T data) {
        view.getPageCache().put(cacheKey, FpmSerializeUtil.serialize(data));
    }

    public static void removeCache(IFormView view, String cacheKey) {
        view.getPageCache().remove(cacheKey);
    }
}
