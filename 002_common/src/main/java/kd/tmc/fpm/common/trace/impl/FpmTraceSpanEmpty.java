/*
 * Shared no-op span returned while tracing is disabled. It never becomes the current span and
 * never reports to a tracer. It has zero cost, no tags and no parent, and isRoot stays false.
 */
package kd.tmc.fpm.common.trace.impl;

import java.util.Collections;
import java.util.Map;

import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.Tick;

public class FpmTraceSpanEmpty implements IFpmTraceSpan {

    private static FpmTraceSpanEmpty instance;

    private FpmTraceSpanEmpty() {
    }

    public static FpmTraceSpanEmpty getInstance() {
        // Created lazily under the class lock, so concurrent first calls get the same instance.
        synchronized (FpmTraceSpanEmpty.class) {
            if (instance == null) {
                instance = new FpmTraceSpanEmpty();
            }
            return instance;
        }
    }

    @Override
    public void close() {

    }

    @Override
    public String getName() {
        return "_FPM_EMPTY_SPAN_";
    }

    @Override
    public void addTag(String tag) {
    }

    @Override
    public Map<String, Tick> getTickInfo() {
        return Collections.emptyMap();
    }

    @Override
    public long getTotalCost() {
        return 0L;
    }

    @Override
    public IFpmTraceSpan getParent() {
        return null;
    }

}
