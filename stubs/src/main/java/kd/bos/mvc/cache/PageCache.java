package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

/**
 * Stand-in for the host platform's page cache: values kept in memory per page id, so every
 * PageCache made for the same page sees the same values.
 */
public class PageCache implements IPageCache {

    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    private final String pageId;
    private final Map<String, String> values;

    public PageCache(String pageId) {
        this.pageId = pageId;
        this.values = PAGES.computeIfAbsent(String.valueOf(pageId), k -> new ConcurrentHashMap<>());
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public Map<String, String> getAll() {
        return new java.util.HashMap<>(values);
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    /** Drops the values of a closed page. */
    public static void release(String pageId) {
        PAGES.remove(pageId);
    }
}
