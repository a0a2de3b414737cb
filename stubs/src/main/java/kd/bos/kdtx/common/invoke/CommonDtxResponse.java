package kd.bos.kdtx.common.invoke;

/**
 * Stand-in for the host platform's plain response of a distributed-transaction service (success
 * unless set otherwise).
 */
public class CommonDtxResponse extends DtxResponse {
}
