package kd.bos.ext.fi.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the finance extension's data check helper: a stop request flag for running checks
 * and the results checks save, kept in memory (and logged).
 */
public final class FIDataCheckUtil {

    private static final Log LOG = LogFactory.getLog(FIDataCheckUtil.class);
    private static volatile boolean stop;
    private static final List<Object[]> RESULTS = new CopyOnWriteArrayList<>();

    private FIDataCheckUtil() {
    }

    /** Whether running checks were asked to stop. */
    public static boolean isStop() {
        return stop;
    }

    public static void setStop(boolean value) {
        stop = value;
    }

    public static void saveResult(String checkKey, String appId, boolean success, String message, String className) {
        RESULTS.add(new Object[]{new Date(), checkKey, appId, success, message, className});
        LOG.info("data check " + checkKey + " (" + appId + ", " + className + "): " + (success ? "passed" : "failed") + " " + message);
    }

    /** The saved results: {time, checkKey, appId, success, message, className}. */
    public static List<Object[]> getResults() {
        return new ArrayList<>(RESULTS);
    }
}
