package kd.tmc.fbp.common.constant;

/**
 * Stand-in for the treasury base library's status of an RPC result.
 */
public enum RpcResultStatusCode {
    SUCCESS,
    ERROR
}
