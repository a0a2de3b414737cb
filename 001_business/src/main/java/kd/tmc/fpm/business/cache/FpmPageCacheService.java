/*
 * Keeps a per-page, write-back store of string values on top of a distributed sessionless cache
 * region named "fpm-pageCache". `put`, `addList` and the `remove` methods change only a local map
 * and two staging sets: `changeSet` holds keys to write and `removedKeys` holds keys to delete.
 * Reads check the local map first, then the removed keys, and only then go to the distributed
 * cache, copying what they find into the local map. `batchCommit` pushes the deletions and then
 * the changes in one round each, and clears the staging sets. Only `pageId` survives Java
 * serialization; every other instance field is transient.
 */
package kd.tmc.fpm.business.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.util.StringUtils;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 页面缓存管理
 */
public class FpmPageCacheService implements IFpmPageCacheService, Serializable {


    private String pageId;
    private transient Map<String, String> cacheMap = new HashMap<>(16);
    private transient Set<String> changeSet = new HashSet<>();
    private transient Set<String> removedKeys = new HashSet<>();
    private transient String regionKey;

    /**
     * A single static handle shared by every instance; pages are kept apart only by `regionKey`.
     */
    private static DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fpm-pageCache");


    public FpmPageCacheService(String pageId) {
        this.pageId = pageId;
        // The region key joins the account id and the page id, so each page of each account has
        // its own group of entries.
        this.regionKey = CacheKeyUtil.getAcctId() + ".fpmPageCache." +  this.pageId;
    }




    /**
     * 获取页面id
     * @return
     */
    @Override
    public String getPageId(){
        return pageId;
    }


    /**
     * 缓存对象 KV
     * @param key
     * @param value
     */
    @Override
    public void put(String key, String value){
        //只放入本地内存
        putToLocalMap(key, value);
    }
    /**
     * 获取对象 V-KEY
     * @param key
     * @return
     */
    @Override
    public String get(String key){
        //本地内存命中
        if(cacheMap.containsKey(key)){
            return cacheMap.get(key);
        }
        //缓存被移除,不在从redis中获取
        if(removedKeys.contains(key)){
            // A staged removal answers with an empty string and skips the distributed cache,
            // because the delete may not have been committed yet.
            return "";
        }
        //从redis获取
        String value =  cache.get(regionKey, key);
        //填充缓存
        cacheMap.put(key, value);
        return  value;
    }

    @Override
    public void addList(String key, String[] value)  {
        this.putToLocalMap(key,FpmSerializeUtil.serialize(value));
    }

    @Override
    public String[] getList(String key){
        if(cacheMap.containsKey(key)) {
            // Locally held values are stored serialized and are deserialized again on every call.
            return FpmSerializeUtil.deserializeList(cacheMap.get(key), String.class).toArray(new String[]{});
        }else if (removedKeys.contains(key)) {
            return new String[]{};
        }else {
            String valueStr = cache.get(regionKey, key);
            // A missing or empty remote value gives an empty array and is not stored locally.
            if (StringUtils.isEmpty(valueStr)) {
                return new String[]{};
            }
            cacheMap.put(key, valueStr);
            List<String> valueArr =  FpmSerializeUtil.deserializeList(valueStr, String.class);
            return valueArr.toArray(new String[]{});
        }
    }

    @Override
    public List<String[]> getList(List<String> keyS) {
        // Results are not in input order: entries answered locally come first, then fetched
        // entries in the order of the remaining keys. For example, keys [a, b] with only b held
        // locally give [b's values, a's values].
        List<String[]> result = new ArrayList<>(keyS.size());
        List<String> needLoadKeyS = new ArrayList<>(keyS);
        for(String key:keyS){
            if(cacheMap.containsKey(key)){
                result.add(FpmSerializeUtil.deserializeList(cacheMap.get(key), String.class).toArray(new String[]{}));
                needLoadKeyS.remove(key);
            }else if(removedKeys.contains(key)){
                result.add(new String[]{});
                needLoadKeyS.remove(key);
            }
        }
        // One batch fetch for all keys not answered locally. The values are paired with
        // `needLoadKeyS` by index, both for the result and for filling the local map.
        List<String> valueArr = cache.get(regionKey, needLoadKeyS.toArray(new String[0]));
        for (int i = 0; i < valueArr.size(); i++) {
            result.add(FpmSerializeUtil.deserializeList(valueArr.get(i), String.class).toArray(new String[]{}));
            cacheMap.put(needLoadKeyS.get(i),valueArr.get(i));
        }
        return result;
    }

    /**
     * 删除缓存
     * @param key
     */
    @Override
    public void remove(String key){
        removeLocalMap(key);
    }
    /**
     * 删除缓存
     * @param key
     */
    @Override
    public void remove(String[] key)  {
        if(key == null || key.length ==0){
            return;
        }
        // Unlike the single-key `remove`, this deletes from the distributed cache at once. It also
        // stages the keys, so later reads return empty and `batchCommit` deletes them again.
        removedKeys.addAll(Arrays.asList(key));
        for (String k : key) {
            cacheMap.remove(k);
            changeSet.remove(k);
        }
        cache.remove(regionKey, key);
    }

    /**
     * 批量从缓存中删除，提交执行
     */
    @Override
    public void batchCommit() {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(this.getClass().getSimpleName())) {
            span.addTag("Delete redisKey, size = " + removedKeys.size());
            //删除缓存
            if(CollectionUtils.isNotEmpty(removedKeys)){
                // Deletes run before puts. They cannot collide, because staging a put drops the
                // key from `removedKeys` and staging a removal drops it from `changeSet`.
                cache.remove(regionKey, removedKeys.toArray(new String[0]));
            }
            //放入变更
            if(CollectionUtils.isNotEmpty(changeSet)) {
                Map<String, String> changeMap = new HashMap<>(16);
                for (String cacheKey : changeSet) {
                    // Values are read at commit time, so the last `put` before the commit wins.
                    changeMap.put(cacheKey, cacheMap.get(cacheKey));
                }
                // Sums string lengths in characters, not bytes, and `addExact` throws on overflow.
                // The tag uses integer division: 3000 characters becomes "put2kb".
                Long totalLen = changeMap.values().stream().map(o -> (long) o.length()).reduce(Math::addExact).orElse(0L);
                span.addTag("put" + totalLen / 1024 + "kb");

                // All staged changes go out in one `put` with the platform page-cache timeout,
                // given in seconds.
                cache.put(regionKey, changeMap, CacheKeyUtil.getPageCacheKeyTimeout(), TimeUnit.SECONDS);
            }
            // Reached only if both cache calls succeed, so a failure leaves the staged keys in
            // place.
            removedKeys.clear();
            changeSet.clear();
        }

    }
    /**
     * 删除分组缓存
     */
    @Override
    public void removeAll(){
            // Drops the whole region remotely but leaves the local map and staging sets untouched.
            cache.remove(regionKey);
    }

    /**
     * 从本地map缓存
     * @param key
     * @param value
     * @param <T>
     */
    private<T extends  Object> void putToLocalMap(String key, String value){
        if(value == null){
            // A null value is treated as a removal.
            this.removeLocalMap(key);
        }else {
            // An unchanged value is not marked dirty, so it causes no write on commit.
            if(!value.equals(cacheMap.get(key))) {
                cacheMap.put(key, value);
                changeSet.add(key);
                //先移除删除集合
                removedKeys.remove(key);
            }
        }
    }

    public void removeLocalMap(String keyName){
        cacheMap.remove(keyName);
        changeSet.remove(keyName);
        //不管缓存中是否存在该分组,都add进removedKeys
        removedKeys.add(keyName);
    }


    /**
     * Recomputes the region key for the new page; local entries and staged keys are kept.
     */
    public void setPageId(String pageId) {
        this.pageId = pageId;
        this.regionKey = CacheKeyUtil.getAcctId() + ".fpmPageCache." +  this.pageId;
    }

}
