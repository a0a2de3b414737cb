package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

/**
 * Stand-in for the host platform's eventual-consistency service: the work a global session
 * registered runs after the session's transaction commits (see ECGlobalSession).
 */
public abstract class EventualConsistencyService {

    public abstract DtxResponse execute(Object params, Object context) throws Exception;
}
