package kd.bos.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host platform's shared cache: text values and text lists by key, and maps of
 * text values by region, each with a lifetime. The stand-in keeps them in memory.
 */
public interface DistributeSessionlessCache {

    String get(String key);

    String get(String region, String key);

    /** The values of the keys of a region, one per key in key order (null where absent). */
    List<String> get(String region, String[] keys);

    void put(String key, String value, int timeoutSeconds);

    void put(String region, Map<String, String> values, int timeout, TimeUnit unit);

    String[] getList(String key);

    void addList(String key, String[] values, int timeoutSeconds);

    void remove(String key);

    void remove(String[] keys);

    void remove(String region, String key);

    void remove(String region, String[] keys);
}
