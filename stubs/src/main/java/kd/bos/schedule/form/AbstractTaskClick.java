package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

/**
 * Stand-in for the host platform's handler of clicks on a background task entry. The host sets
 * the task id, the job's form info, the main view and the page id of the view that started the
 * task; the handler reads the task's state and may open its progress form.
 */
public abstract class AbstractTaskClick {

    private String taskId;
    private JobFormInfo jobFormInfo;
    private IFormView mainView;
    private String parentPageId;
    private String progressPageId;

    public abstract void click(ClickEventArgs e);

    public abstract void itemClick(ItemClickEventArgs e);

    /** Whether the task entry may be released. */
    public abstract boolean release();

    public void init(String taskId, JobFormInfo jobFormInfo, IFormView mainView, String parentPageId) {
        this.taskId = taskId;
        this.jobFormInfo = jobFormInfo;
        this.mainView = mainView;
        this.parentPageId = parentPageId;
    }

    public String getTaskId() {
        return taskId;
    }

    public TaskInfo queryTask() {
        return AbstractTask.getTaskInfo(taskId);
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }

    /** The view that started the task, or null when it has been closed. */
    public IFormView getParentView() {
        return SessionManager.getCurrent().getView(parentPageId);
    }

    public String getProgressPageId() {
        return progressPageId;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }

    /** Whether the task's progress form is open. */
    public boolean isExistProgressForm() {
        return progressPageId != null && SessionManager.getCurrent().getView(progressPageId) != null;
    }
}
