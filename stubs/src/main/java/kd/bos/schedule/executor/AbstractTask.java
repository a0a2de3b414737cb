package kd.bos.schedule.executor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;

/**
 * Stand-in for the host platform's scheduled task. {@link #run} starts a task the way the
 * scheduler does: it gives the run a task id and a TaskInfo, calls execute with the request
 * context and the job parameters, and records the end state; the task's feedback (progress,
 * message, custom data) goes to that TaskInfo, which {@link #getTaskInfo} finds by id.
 */
public abstract class AbstractTask {

    private static final Log LOG = LogFactory.getLog(AbstractTask.class);
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    private String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** Runs the task once with the parameters; the returned TaskInfo holds its end state. */
    public static TaskInfo run(AbstractTask task, Map<String, Object> params) {
        TaskInfo info = start(task.getClass().getName());
        task.taskId = info.getId();
        try {
            task.execute(RequestContext.get(), params);
            info.setStatus(TaskInfo.COMPLETED);
        } catch (RuntimeException e) {
            LOG.error("task " + task.getClass().getName() + " failed", e);
            info.setErrorMessage(e.getMessage());
            info.setStatus(TaskInfo.FAILED);
        }
        return info;
    }

    /** A new task of the job class, running (as the scheduler shows a started job); found by {@link #getTaskInfo}. */
    public static TaskInfo start(String jobClassName) {
        String id = UUID.randomUUID().toString().replace("-", "");
        TaskInfo info = new TaskInfo(id, jobClassName);
        TASKS.put(id, info);
        info.setStatus(TaskInfo.RUNNING);
        return info;
    }

    public static TaskInfo getTaskInfo(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    public String getTaskId() {
        return taskId;
    }

    private TaskInfo info() {
        TaskInfo info = getTaskInfo(taskId);
        if (info == null) {
            info = new TaskInfo(taskId, getClass().getName());
        }
        return info;
    }

    public void feedbackProgress(int progress) {
        info().setProgress(progress);
    }

    public void feedbackProgress(int progress, String message, Map<String, Object> customData) {
        TaskInfo info = info();
        info.setProgress(progress);
        info.setFeedbackMessage(message);
        info.putCustomData(customData);
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        info().putCustomData(customData);
    }
}
