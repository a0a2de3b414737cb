package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the host platform's cache key helper: the account id of the request (keys of
 * shared caches start with it) and the lifetime of page cache entries in seconds (system
 * property "fpm.cache.pagetimeout", default 3600).
 */
public class CacheKeyUtil {

    private CacheKeyUtil() {
    }

    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }

    public static int getPageCacheKeyTimeout() {
        return Integer.getInteger("fpm.cache.pagetimeout", 3600);
    }
}
