package kd.bos.kdtx.common.invoke;

/**
 * Stand-in for the host platform's response of a distributed-transaction service: whether the
 * service finished its work.
 */
public abstract class DtxResponse {

    private boolean success = true;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
