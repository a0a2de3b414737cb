/*
 * Root of a trace, with a fixed name; the printer treats it as the single node above all
 * first-level spans.
 */
package kd.tmc.fpm.common.trace.impl;

import java.util.Map;

import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.trace.Tick;

public class FpmTraceSpanRoot extends FpmTraceSpan {

    public FpmTraceSpanRoot(IFpmTracer tracer) {
        super(tracer, "_FPM_ROOT_SPAN_");
        // Reporting at construction puts the root ahead of every span that is reported later when
        // it closes.
        tracer.report(this);
    }

    @Override
    public void addTag(String tag) {
        // These overrides throw; the printer only reads the root's name and its isRoot flag.
        throw new UnsupportedOperationException();
    }

    @Override
    public long getTotalCost() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Tick> getTickInfo() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IFpmTraceSpan getParent() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRoot() {
        return true;
    }
}
