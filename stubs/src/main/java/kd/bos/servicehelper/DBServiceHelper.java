package kd.bos.servicehelper;

import kd.bos.db.DB;

/**
 * Stand-in for the host platform's id service helper (ids from the stand-in database's generator).
 */
public class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genLongIds(String tableName, int count) {
        return DB.genLongIds(tableName, count);
    }
}
