package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;

/**
 * Stand-in for the host platform's check of business ids held by unfinished eventual-consistency
 * sessions.
 */
public final class TxCheckUtil {

    private TxCheckUtil() {
    }

    /** The given ids that a waiting or running session holds. */
    public static List<String> getLocked(List<String> businessIds) {
        List<String> locked = new ArrayList<>();
        for (String id : businessIds) {
            if (ECGlobalSession.isLockedId(id)) {
                locked.add(id);
            }
        }
        return locked;
    }
}
