package kd.tmc.fbp.common.constant;

/**
 * Stand-in for the treasury base library's result of an RPC service: a status and a message.
 */
public class RpcResult {

    private RpcResultStatusCode statusCode;
    private String message;

    public RpcResult() {
    }

    public RpcResult(RpcResultStatusCode statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public RpcResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(RpcResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
