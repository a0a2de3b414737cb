package kd.tmc.fbp.common.compare;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the treasury base library's stop watch: times named steps and logs a summary of
 * each step's milliseconds.
 */
public class StopWatchWithSummary {

    private static final Log LOG = LogFactory.getLog(StopWatchWithSummary.class);

    private final List<String> steps = new ArrayList<>();
    private final List<Long> millis = new ArrayList<>();
    private String currentStep;
    private long stepStart;
    private long start;
    private boolean running;

    public static StopWatchWithSummary createUnstarted() {
        return new StopWatchWithSummary();
    }

    public void start() {
        start = System.currentTimeMillis();
        stepStart = start;
        currentStep = "start";
        running = true;
    }

    /** Ends the current step and begins the named one. */
    public void nextStep(String name) {
        long now = System.currentTimeMillis();
        if (running) {
            steps.add(currentStep);
            millis.add(now - stepStart);
        } else {
            start = now;
            running = true;
        }
        currentStep = name;
        stepStart = now;
    }

    public void stop() {
        if (running) {
            long now = System.currentTimeMillis();
            steps.add(currentStep);
            millis.add(now - stepStart);
            running = false;
        }
    }

    public void printSummary() {
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder("stop watch summary:");
        for (int i = 0; i < steps.size(); i++) {
            sb.append(' ').append(steps.get(i)).append('=').append(millis.get(i)).append("ms;");
        }
        if (running) {
            sb.append(' ').append(currentStep).append('=').append(now - stepStart).append("ms (running);");
        }
        sb.append(" total=").append(running ? now - start : sumMillis()).append("ms");
        LOG.info(sb.toString());
    }

    private long sumMillis() {
        long total = 0;
        for (Long m : millis) {
            total += m;
        }
        return total;
    }
}
