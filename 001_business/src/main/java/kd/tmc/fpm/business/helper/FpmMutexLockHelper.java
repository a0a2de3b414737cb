/*
 * Tests whether entity operation locks are free through MutexServiceHelper without keeping any of
 * them. Each method requests the locks, records which were granted, and releases the granted ones
 * in a finally block. The result therefore reports availability only at the moment of the check.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.helper.MutexServiceHelper;

public class FpmMutexLockHelper extends MutexServiceHelper {

    /**
     * 锁校验
     */
    public static Boolean lockValidator(String id, String entityKey, String opKey) {
        // Only tests whether the lock can be taken; the finally block releases it at once when it
        // was taken.
        boolean request = false;
        try {
            request = request(id, entityKey, opKey);
            if (!request) {
                // true means the lock could not be taken; false means it was free.
                return true;
            }
        } finally {
            if (request) {
                release(id, entityKey, opKey);
            }
        }
        return false;
    }

    /**
     * 批量锁校验
     */
    public static Boolean batchLockValidator(List<String> idList, String entityKey, String opKey) {
        List<String> requestSuccessIds = new ArrayList<>(1);
        List<String> requestFailIds = new ArrayList<>(1);
        try {
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, entityKey, opKey);
            for (Map.Entry<String,Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestSuccessIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            // 如果有失败的则返回 true
            if (requestFailIds.size() > 0) {
                return true;
            }
        } finally {
            // Only granted ids are released; if batchRequest throws, the success list is still
            // empty and nothing is released.
            MutexServiceHelper.batchRelease(requestSuccessIds, entityKey, opKey);
        }
        return false;
    }

    /**
     * 批量锁校验 返回成功上的锁
     */
    public static List<String> batchLockValidatorReturnSuccess(List<String> idList, String entityKey, String opKey) {
        List<String> requestSuccessIds = new ArrayList<>(1);
        try {
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, entityKey, opKey);
            for (Map.Entry<String,Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestSuccessIds.add(key);
                }
            }
        } finally {
            MutexServiceHelper.batchRelease(requestSuccessIds, entityKey, opKey);
        }
        // The returned ids were free at check time, but they have already been released, so the
        // caller holds none of them.
        return requestSuccessIds;
    }
}
