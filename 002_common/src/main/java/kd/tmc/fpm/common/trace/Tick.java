/*
 * Accumulates nanoseconds across start and pause intervals for one key, and counts how many times
 * it was started or ticked.
 */
package kd.tmc.fpm.common.trace;

public class Tick {

    private long cost = 0;

    private long curr = 0;

    private boolean running;

    private long cnt = 0L;

    public void tick() {
        this.cnt ++;
    }

    public long getCnt() {
        return cnt;
    }

    public void start() {
        this.curr = System.nanoTime();
        this.running = true;
        tick();
    }

    public void pause() {
        this.cost += System.nanoTime() - this.curr;
        this.curr = 0;
        this.running = false;
    }

    public long getCost() {
        return cost;
    }

    public long getCostMs() {
        // Truncating division, so 2,999,999 ns reports as 2 ms.
        return cost / 1000 / 1000;
    }

    public boolean isRunning() {
        return this.running;
    }

}
