package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.tempfile.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.url.UrlService;

/**
 * Stand-in for the host platform's cache factory. Caches live in memory: shared caches by name,
 * and one temporary file cache. Every entry has a lifetime and is dropped when read after it.
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private static final String TEMPFILE_CONFIG_KEY = "tempfile";

    private final Map<String, MemoryCache> caches = new ConcurrentHashMap<>();
    private final MemoryTempFileCache tempFileCache = new MemoryTempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String name) {
        return caches.computeIfAbsent(name, k -> new MemoryCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    private static final class Entry {
        final Object value;
        final long expiresAt;

        Entry(Object value, long timeoutMillis) {
            this.value = value;
            this.expiresAt = timeoutMillis <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutMillis;
        }

        boolean alive() {
            return System.currentTimeMillis() < expiresAt;
        }
    }

    private static final class MemoryCache implements DistributeSessionlessCache {

        private final Map<String, Entry> entries = new ConcurrentHashMap<>();

        private Object read(String key) {
            Entry e = entries.get(key);
            if (e == null) {
                return null;
            }
            if (!e.alive()) {
                entries.remove(key, e);
                return null;
            }
            return e.value;
        }

        @SuppressWarnings("unchecked")
        private Map<String, String> region(String region) {
            Object v = read(region);
            return v instanceof Map ? (Map<String, String>) v : null;
        }

        @Override
        public String get(String key) {
            Object v = read(key);
            return v instanceof String ? (String) v : null;
        }

        @Override
        public String get(String region, String key) {
            Map<String, String> m = region(region);
            return m == null ? null : m.get(key);
        }

        @Override
        public List<String> get(String region, String[] keys) {
            Map<String, String> m = region(region);
            List<String> values = new ArrayList<>(keys.length);
            for (String k : keys) {
                values.add(m == null ? null : m.get(k));
            }
            return values;
        }

        @Override
        public void put(String key, String value, int timeoutSeconds) {
            entries.put(key, new Entry(value, TimeUnit.SECONDS.toMillis(timeoutSeconds)));
        }

        @Override
        public synchronized void put(String region, Map<String, String> values, int timeout, TimeUnit unit) {
            Map<String, String> m = region(region);
            Map<String, String> merged = m == null ? new ConcurrentHashMap<>() : m;
            for (Map.Entry<String, String> e : values.entrySet()) {
                if (e.getValue() == null) {
                    merged.remove(e.getKey());
                } else {
                    merged.put(e.getKey(), e.getValue());
                }
            }
            entries.put(region, new Entry(merged, unit.toMillis(timeout)));
        }

        @Override
        public String[] getList(String key) {
            Object v = read(key);
            if (v instanceof List) {
                return ((List<?>) v).toArray(new String[0]);
            }
            return new String[0];
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized void addList(String key, String[] values, int timeoutSeconds) {
            Object v = read(key);
            List<String> list = v instanceof List ? (List<String>) v : new ArrayList<>();
            list.addAll(Arrays.asList(values));
            entries.put(key, new Entry(list, TimeUnit.SECONDS.toMillis(timeoutSeconds)));
        }

        @Override
        public void remove(String key) {
            entries.remove(key);
        }

        @Override
        public void remove(String[] keys) {
            for (String k : keys) {
                entries.remove(k);
            }
        }

        @Override
        public void remove(String region, String key) {
            Map<String, String> m = region(region);
            if (m != null) {
                m.remove(key);
            }
        }

        @Override
        public void remove(String region, String[] keys) {
            Map<String, String> m = region(region);
            if (m != null) {
                for (String k : keys) {
                    m.remove(k);
                }
            }
        }
    }

    private static final class MemoryTempFileCache implements TempFileCacheDownloadable {

        private final Map<String, Entry> files = new ConcurrentHashMap<>();

        @Override
        public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
            byte[] bytes;
            try {
                bytes = in.readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            String id = UUID.randomUUID().toString().replace("-", "");
            files.put(id, new Entry(new Object[]{name, bytes}, TimeUnit.SECONDS.toMillis(timeoutSeconds)));
            return UrlService.getDomainContextUrl() + "/tempfile/download.do?configKey=" + TEMPFILE_CONFIG_KEY
                    + "&id=" + id + "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
        }

        @Override
        public Content get(String configKey, String id) {
            if (!TEMPFILE_CONFIG_KEY.equals(configKey)) {
                return null;
            }
            Entry e = files.get(id);
            if (e == null || !e.alive()) {
                files.remove(id);
                return null;
            }
            Object[] file = (Object[]) e.value;
            return new Content() {
                @Override
                public String getFilename() {
                    return (String) file[0];
                }

                @Override
                public InputStream getInputStream() {
                    return new ByteArrayInputStream((byte[]) file[1]);
                }
            };
        }
    }
}
