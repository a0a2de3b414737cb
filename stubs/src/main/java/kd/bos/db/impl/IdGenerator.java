package kd.bos.db.impl;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host platform's id service: ids unique in the JVM, ascending from the system
 * property "fpm.db.idstart" (default 1000000000). Ids given explicitly to saved objects move the
 * generator past them, so generated ids never repeat stored ones.
 */
public final class IdGenerator {

    private static final AtomicLong NEXT = new AtomicLong(Long.getLong("fpm.db.idstart", 1_000_000_000L));

    private IdGenerator() {
    }

    public static long next() {
        return NEXT.getAndIncrement();
    }

    public static long[] next(int count) {
        long first = NEXT.getAndAdd(Math.max(count, 0));
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = first + i;
        }
        return ids;
    }

    /** Makes sure later ids are greater than the given one. */
    public static void seen(long id) {
        NEXT.accumulateAndGet(id + 1, Math::max);
    }
}
