package kd.tmc.fbp.common.helper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the treasury base library's mutex helper: mutual exclusion of an operation on a
 * bill, held in memory. A request for (bill id, entity, operation) succeeds when nobody holds it
 * and then holds it until released.
 */
public class MutexServiceHelper {

    private static final Map<String, Thread> HELD = new ConcurrentHashMap<>();

    protected MutexServiceHelper() {
    }

    private static String key(String id, String entityKey, String opKey) {
        return entityKey + "|" + opKey + "|" + id;
    }

    public static boolean request(String id, String entityKey, String opKey) {
        return HELD.putIfAbsent(key(id, entityKey, opKey), Thread.currentThread()) == null;
    }

    public static void release(String id, String entityKey, String opKey) {
        HELD.remove(key(id, entityKey, opKey));
    }

    /** Requests each id; the map tells, per id, whether it was obtained. */
    public static Map<String, Boolean> batchRequest(Collection<String> ids, String entityKey, String opKey) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            result.put(id, request(id, entityKey, opKey));
        }
        return result;
    }

    public static void batchRelease(Collection<String> ids, String entityKey, String opKey) {
        for (String id : ids) {
            release(id, entityKey, opKey);
        }
    }
}
