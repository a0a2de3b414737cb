package kd.bos.form.events;

/**
 * Stand-in for the host platform's event before a form runs an operation: its operation key and
 * whether a handler cancelled it.
 */
public class BeforeDoOperationEventArgs {

    private final String operateKey;
    private boolean cancel;

    public BeforeDoOperationEventArgs(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
