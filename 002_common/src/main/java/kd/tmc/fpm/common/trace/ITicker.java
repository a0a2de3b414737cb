/*
 * Splits elapsed time among named keys, with one key timed at a time; getInstance returns a new
 * Ticker.
 */
package kd.tmc.fpm.common.trace;

import java.util.Map;

import kd.tmc.fpm.common.trace.impl.Ticker;

public interface ITicker {

    void start();

    void stop();

    void tick(String key);

    boolean isRunning();

    Map<String, Tick> getTickInfo();

    static ITicker getInstance() {
        return new Ticker();
    }
}
