/*
 * A timed span that nests through a per-thread slot holding the current span. Construction records
 * the start time, adopts the thread's current span as parent and becomes current itself. close
 * records the total, reports to the tracer and makes the parent current again, so spans must close
 * in reverse order of creation, as try-with-resources does. Tags split the span's time through its
 * own ticker.
 */
package kd.tmc.fpm.common.trace.impl;

import java.util.Map;

import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.trace.ITicker;
import kd.tmc.fpm.common.trace.Tick;

public class FpmTraceSpan implements IFpmTraceSpan {

    private static final ThreadLocal<FpmTraceSpan> CURR = new ThreadLocal<>();

    private String name;

    private IFpmTracer tracer;

    private FpmTraceSpan parent;

    private ITicker ticker;

    private long startTime;

    private long totalCost;

    private boolean isRunning;

    public FpmTraceSpan(IFpmTracer tracer, String name) {
        this.tracer = tracer;
        this.name = name;
        this.startTime = System.nanoTime();
        this.ticker = ITicker.getInstance();
        FpmTraceSpan parent = CURR.get();
        if (parent != null) {
            this.parent = parent;
        }
        // Spans created after this on the same thread, before it closes, take it as their parent.
        CURR.set(this);
        this.isRunning = true;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void addTag(String tag) {
        // The ticker starts on the first tag; each tag's time runs until the next different tag or
        // until close.
        if (!ticker.isRunning()) {
            ticker.start();
        }
        ticker.tick(tag);
    }

    @Override
    public Map<String, Tick> getTickInfo() {
        return this.ticker.getTickInfo();
    }

    @Override
    public long getTotalCost() {
        return this.totalCost;
    }

    @Override
    public IFpmTraceSpan getParent() {
        return this.parent;
    }

    @Override
    public void close() {
        // Close takes effect once: a later call neither reports again nor changes the current
        // span.
        if (!isRunning) {
            return;
        }
        if (this.ticker.isRunning()) {
            this.ticker.stop();
        }
        // Total cost is wall time in nanoseconds from construction, tagged or not.
        this.totalCost = System.nanoTime() - this.startTime;
        this.tracer.report(this);
        CURR.set(this.parent);
        this.isRunning = false;
    }
}
