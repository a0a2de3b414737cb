/*
 * Times a sequence of named steps and prints a table of where the time went. Every factory method
 * builds a fresh ticker, and the started variants open a first step at once. nextStep moves the
 * timing onto a new key, so each step runs until the next differing key or until stop.
 * printSummary stops the ticker, sums the per-key costs and writes one row per key to standard
 * output, longest first.
 */
package kd.tmc.fpm.common.trace;

import java.util.Map;

public class StopWatchWithSummary {


    /**
     * Key used for the first step when start is called without a name.
     */
    private static final String KEY_DEFAULT = "_WATCH_START_";

    private ITicker ticker;

    private StopWatchWithSummary() {
        this.ticker = ITicker.getInstance();
    }

    public static StopWatchWithSummary createUnstarted() {
        final StopWatchWithSummary summary = new StopWatchWithSummary();
        return summary;
    }

    public static StopWatchWithSummary createStarted() {
        final StopWatchWithSummary summary = new StopWatchWithSummary();
        summary.start();
        return summary;
    }

    public static StopWatchWithSummary createStarted(String key) {
        final StopWatchWithSummary summary = new StopWatchWithSummary();
        summary.start(key);
        return summary;
    }

    public boolean isRunning() {
        return this.ticker.isRunning();
    }

    public StopWatchWithSummary start() {
        return start(KEY_DEFAULT);
    }

    /**
     * Starting alone does not time anything; the tick on the key is what opens the first timed
     * step.
     */
    public StopWatchWithSummary start(String key) {
        this.ticker.start();
        return this.nextStep(key);
    }

    public StopWatchWithSummary stop() {
        this.ticker.stop();
        return this;
    }

    /**
     * Calling this again with the current key only raises that key's count; a different key pauses
     * the previous one and starts timing this one.
     */
    public StopWatchWithSummary nextStep(String key) {
        this.ticker.tick(key);
        return this;
    }

    /**
     * This calls stop, and Ticker.stop throws IllegalStateException when the ticker is not
     * running, so calling it after stop() or calling it twice fails.
     */
    public void printSummary() {
        stop();
        Map<String , Tick> tickMap = this.ticker.getTickInfo();
        // Each key's cost is truncated to whole milliseconds before summing, so the total can be
        // slightly below the real elapsed time.
        long totalTime = tickMap.values().stream().mapToLong(Tick::getCostMs).sum();
        StringBuilder summaryRes = new StringBuilder();

        summaryRes.append(String.format("总运行时间: %d ms", totalTime)).append('\n');
        summaryRes.append("-----------------------------------------").append('\n');
        summaryRes.append("运行时间(ms)\t\t运行次数\t\t耗时比例\t\t任务名").append('\n');
        tickMap.entrySet().stream()
                .sorted((o1, o2) -> Long.compare(o2.getValue().getCostMs(), o1.getValue().getCostMs()))
                .forEach(entry -> {
                    String taskName = entry.getKey();
                    Long cost = entry.getValue().getCostMs();
                    Long count = entry.getValue().getCnt();
                    // Example: a step of 30 ms out of a 120 ms total gives 25. When the total is
                    // 0, every step is also 0 and the float NaN casts to 0.
                    int timePercent = (int) (((float)cost*100/(float)totalTime));
                    summaryRes.append(String.format("%010d\t\t%06d\t\t%02d%%\t\t\t%s",
                            cost, count, timePercent, taskName)).append('\n');
                });
        summaryRes.append("-----------------------------------------").append('\n');
        System.out.println(summaryRes.toString());
    }
}
