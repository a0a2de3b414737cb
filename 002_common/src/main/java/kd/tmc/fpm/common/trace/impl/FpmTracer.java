/*
 * Collects the spans of one trace for each thread. get returns the thread's tracer, and createSpan
 * first opens a root span, then a span nested under the thread's current span. Closed spans report
 * into spanList, print hands that list to the printer, and close discards the tracer, the root and
 * the list, so print must be called before close. Each public operation is gated by enable, which
 * is read again on every call.
 */
package kd.tmc.fpm.common.trace.impl;

import java.util.LinkedList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTraceSpanPrinter;
import kd.tmc.fpm.common.trace.IFpmTracer;

public class FpmTracer implements IFpmTracer {

    private static final ThreadLocal<FpmTracer> CUR = new ThreadLocal<>();

    private FpmTraceSpanRoot root;

    private List<IFpmTraceSpan> spanList = new LinkedList<>();

    public static FpmTracer get() {
        FpmTracer instance = CUR.get();
        if (instance == null) {
            instance = new FpmTracer();
            CUR.set(instance);
        }
        return instance;
    }

    @Override
    public void close() {
        // Clearing the slot makes the next get on this thread build a fresh tracer.
        CUR.set(null);
        if (this.root != null) {
            // Closing the root makes the thread's current span the one that was open before the
            // root was created, or none.
            this.root.close();
            this.root = null;
        }
        spanList.clear();
    }

    @Override
    public IFpmTraceSpan createSpan(String name) {
        if (!enable()) {
            return FpmTraceSpanEmpty.getInstance();
        }
        // The root is made once per tracer and becomes the current span, so the span created next
        // takes it as parent.
        if (this.root == null) {
            this.root = new FpmTraceSpanRoot(this);
        }
        IFpmTraceSpan span = new FpmTraceSpan(this, name);
        return span;
    }

    @Override
    public void report(IFpmTraceSpan span) {
        if (!enable()) {
            return;
        }
        this.spanList.add(span);
    }

    @Override
    public void print() {
        if (!enable()) {
            return;
        }
        IFpmTraceSpanPrinter printer = IFpmTraceSpanPrinter.getInstance();
        printer.print(this.spanList);
    }

    @Override
    public boolean enable() {
        try {
            // With tenant id t1 the property read is t1_fpm.trace.enable; only the value true, in
            // any case, enables tracing, and a missing property or a failure reading the tenant
            // turns it off.
            return Boolean.parseBoolean(System.getProperty(RequestContext.get().getTenantId() + "_fpm.trace.enable"));
        } catch (Exception e) {
            return false;
        }
    }
}
