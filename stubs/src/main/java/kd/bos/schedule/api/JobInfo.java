package kd.bos.schedule.api;

/**
 * Stand-in for the host platform's description of a background job: its app and task class.
 */
public class JobInfo {

    private String appId;
    private String taskClassname;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }
}
