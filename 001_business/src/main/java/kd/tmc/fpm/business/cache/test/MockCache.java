/*
 * Keeps string values in a HashMap owned by this instance and serves them through the page-cache
 * interface: put stores a value and prints its key and byte size to standard output, and get reads
 * it back.
 */
package kd.tmc.fpm.business.cache.test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;

public class MockCache implements IFpmPageCacheService {

    private Map<String, Object> map = new HashMap<>();

    @Override
    public void put(String key, String str) {
        map.put(key, str);
        // The size is the value's byte length in the platform default charset, so the same text
        // can report different sizes on different machines.
        System.out.println("key:" + key + ", size:" + str.getBytes().length + "B");
    }

    @Override
    public String get(String key) {
        // Returns null for a key that was never put; the cast holds because put only stores String
        // values.
        return (String) map.get(key);
    }

    @Override
    public void addList(String key, String[] str) {

    }

    @Override
    public String[] getList(String key) {
        return new String[0];
    }

    @Override
    public List<String[]> getList(List<String> key) {
        return null;
    }

    @Override
    public void remove(String key) {

    }

    @Override
    public void remove(String[] key) {

    }

    @Override
    public void batchCommit() {

    }

    @Override
    public void removeAll() {

    }

    @Override
    public String getPageId() {
        return null;
    }
}
