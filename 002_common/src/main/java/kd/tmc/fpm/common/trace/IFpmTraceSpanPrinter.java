/*
 * Prints a list of reported spans; getInstance returns a new FpmTracePrinter on each call.
 */
package kd.tmc.fpm.common.trace;

import java.util.List;

import kd.tmc.fpm.common.trace.impl.FpmTracePrinter;

public interface IFpmTraceSpanPrinter {

    void print(List<IFpmTraceSpan> spanList);

    static IFpmTraceSpanPrinter getInstance() {
        return new FpmTracePrinter();
    }

}
