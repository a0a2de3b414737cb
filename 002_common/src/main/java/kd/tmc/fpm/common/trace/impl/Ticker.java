/*
 * Splits elapsed time among named keys, timing one key at a time. tick moves the timing from the
 * previous key to the given one, or only raises the count when the key repeats. stop pauses
 * whichever key was last ticked.
 */
package kd.tmc.fpm.common.trace.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.tmc.fpm.common.trace.ITicker;
import kd.tmc.fpm.common.trace.Tick;

public class Ticker implements ITicker {

    private Map<String, Tick> tickMap = new HashMap<>();

    private boolean running;

    /**
     * Last key passed to tick; stop pauses it, and it stays set after stop.
     */
    private String currKey;

    @Override
    public Map<String, Tick> getTickInfo() {
        return Collections.unmodifiableMap(this.tickMap);
    }

    @Override
    public void start() {
        this.running = true;
    }

    @Override
    public void tick(String key) {
        if (!this.running) {
            throw new IllegalStateException("Ticker is not running.");
        }
        this.running = true;

        Tick tick = getTick(key);
        // Switching keys pauses the old Tick and starts the new one, which adds to its count.
        if (this.currKey != null && !this.currKey.equals(key)) {
            getTick(this.currKey).pause();
            tick.start();
        } else {
            // Either this is the first key, or the same key was ticked again: a paused Tick
            // restarts, while a running one only raises its count.
            if (!tick.isRunning()  ) {
                tick.start();
            } else {
                tick.tick();
            }
        }
        this.currKey = key;
    }

    @Override
    public void stop() {
        if (!this.running) {
            throw new IllegalStateException("Ticker is not running.");
        }
        this.running = false;

        if (this.currKey != null) {
            Tick tick = getTick(this.currKey);
            tick.pause();
        }
    }

    @Override
    public boolean isRunning() {
        return this.running;
    }

    private Tick getTick(String key) {
        // Each key gets its Tick on first use and keeps it, so repeated visits add to the same
        // cost and count.
        return tickMap.computeIfAbsent(key, o -> new Tick());
    }
}
