/*
 * Declares a named, timed unit of work that nests under a parent span, collects tagged tick
 * timings and ends when closed.
 */
package kd.tmc.fpm.common.trace;

import java.util.Map;

public interface IFpmTraceSpan extends AutoCloseable{

    String getName();

    void addTag(String tag);

    Map<String, Tick> getTickInfo();

    long getTotalCost();

    IFpmTraceSpan getParent();

    default boolean isRoot() {
        return false;
    }

    @Override
    void close();

}
