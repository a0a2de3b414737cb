package kd.bos.dataentity.resource.cache;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the host platform's cache key helper: the account part of cache keys (the
 * request context's account) and the lifetime of page cache entries in seconds (system
 * property "fpm.pagecache.timeout", default 3600).
 */
public class CacheKeyUtil {

    private CacheKeyUtil() {
    }

    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }

    public static int getPageCacheKeyTimeout() {
        return Integer.getInteger("fpm.pagecache.timeout", 3600);
    }
}
