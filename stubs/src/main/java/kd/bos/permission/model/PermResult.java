package kd.bos.permission.model;

/**
 * Stand-in for the host platform's result of a permission change: ok or not, with a message.
 */
public class PermResult {

    private boolean ok;
    private String msg;

    public PermResult() {
    }

    public PermResult(boolean ok, String msg) {
        this.ok = ok;
        this.msg = msg;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
