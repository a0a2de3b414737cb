package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's state of a scheduled task run: id, status, progress, the
 * last progress message, the custom data the task fed back and the failure text.
 */
public class TaskInfo {

    public static final String SCHEDULED = "SCHEDULED";
    public static final String RUNNING = "RUNNING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";

    private final String id;
    private final String jobClassName;
    private volatile String status = SCHEDULED;
    private volatile int progress;
    private volatile String feedbackMessage;
    private final Map<String, Object> customData = new HashMap<>();
    private volatile String errorMessage;

    public TaskInfo(String id, String jobClassName) {
        this.id = id;
        this.jobClassName = jobClassName;
    }

    public String getId() {
        return id;
    }

    public String getJobClassName() {
        return jobClassName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isTaskEnd() {
        return COMPLETED.equals(status) || FAILED.equals(status);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getFeedbackMessage() {
        return feedbackMessage;
    }

    public void setFeedbackMessage(String feedbackMessage) {
        this.feedbackMessage = feedbackMessage;
    }

    public synchronized Map<String, Object> getCustomData() {
        return new HashMap<>(customData);
    }

    public synchronized void putCustomData(Map<String, Object> data) {
        if (data != null) {
            customData.putAll(data);
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "TaskInfo{id=" + id + ", job=" + jobClassName + ", status=" + status + ", progress=" + progress
                + ", message=" + feedbackMessage + ", customData=" + getCustomData()
                + (errorMessage == null ? "" : ", error=" + errorMessage) + "}";
    }
}
