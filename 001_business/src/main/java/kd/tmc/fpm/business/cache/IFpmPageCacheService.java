package kd.tmc.fpm.business.cache;

import java.util.List;

/**
 * Page-scoped key-value cache. Writes and single-key removes stay local until batchCommit.
 */
public interface IFpmPageCacheService {

    /**
     * 缓存数据,key-value
     * @param key 缓存key
     * @param value 值
     */
    void put(String key, String value);

    /**
     * 获取缓存数据
     * @param key key
     * @return value
     */
    String get(String key);

    /**
     * List数据缓存 k-v
     * @param key key
     * @param value value
     */
    void addList(String key, String[] value);

    /**
     * 获取List数据
     * @param key key
     * @return value
     */
    String[] getList(String key);

    /**
     * 批量获取指定key的值
     * @param keyS
     * @return 列表值列表
     */
    List<String[]> getList(List<String> keyS);


    /**
     * 根据key移除缓存数据
     * @param key key
     */
    void remove(String key);

    /**
     * 根据key 数组移除缓存数据
     * @param key keyS
     */
    void remove(String[] key);

    /**
     * 批量提交缓存变更
     */
    void batchCommit();


    /**
     *删除跟页面相关的所有缓存数据
     */
    void removeAll();

    /**
     * 获取缓存服务对应的页面id
     * @return pageId
     */
    String getPageId();
}
