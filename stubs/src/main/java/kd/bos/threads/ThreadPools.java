package kd.bos.threads;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the host platform's thread pools: runs a task once on a new named thread, in the
 * caller's request context. A failure is logged.
 */
public class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        RequestContext ctx = RequestContext.get();
        Thread t = new Thread(() -> {
            RequestContext.setCurrent(ctx);
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.error("task " + name + " failed", e);
            }
        }, name);
        t.start();
    }
}
