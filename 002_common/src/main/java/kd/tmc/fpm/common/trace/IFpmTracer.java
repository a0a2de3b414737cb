/*
 * Creates spans for one trace, collects the ones reported to it, prints them and ends the trace;
 * getInstance returns the calling thread's FpmTracer.
 */
package kd.tmc.fpm.common.trace;

import kd.tmc.fpm.common.trace.impl.FpmTracer;

public interface IFpmTracer extends AutoCloseable {

    IFpmTraceSpan createSpan(String name);

    void report(IFpmTraceSpan span);

    void print();

    @Override
    void close();

    boolean enable();

    static IFpmTracer getInstance() {
        return FpmTracer.get();
    }
}
