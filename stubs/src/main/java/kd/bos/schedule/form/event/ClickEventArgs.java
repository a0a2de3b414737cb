package kd.bos.schedule.form.event;

/**
 * Stand-in for the host platform's event of a click on a background task entry; the handler
 * may ask for the entry to be cleared.
 */
public class ClickEventArgs {

    private boolean clearTask;

    public boolean isClearTask() {
        return clearTask;
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
