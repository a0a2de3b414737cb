/*
 * Hands a calculation to FpmCalculateConsistencyService through an asynchronous global transaction
 * session on the tmc database route, with the lock id as its business info.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FpmAsyncCalculateHelper {

    private static final Log logger = LogFactory.getLog(FpmAsyncCalculateHelper.class);

    /**
     * 异步计算方法
     */
    public static void asyncCalculate(String lockId, String methodName, Map<String, Object> param) {

        List<String> billIdList = new ArrayList<>(1);
        billIdList.add(lockId);

        CommonParam commonParam = new CommonParam();
        commonParam.put("methodName", methodName);
        commonParam.put("lockId", lockId);
        // The param entries are added after methodName and lockId, so a param key with either name
        // replaces them.
        commonParam.putAll(param);
        String scenesCode = "fpm_calculate";
        // The session is begun first and configured before register attaches the service call with
        // commonParam.
        ECGlobalSession.begin(scenesCode, DBRoute.of("tmc"),true);
        ECGlobalSession.setAsync(true);
        ECGlobalSession.setBusinessType("asyncCalculate");
        ECGlobalSession.setBusinessInfo(billIdList);
        ECGlobalSession.register("tmc", "fpm", "FpmCalculateConsistencyService", commonParam);
        logger.info("FpmAsyncCalculateHelper.asyncCalculate start, lockId={}, scenesCode={}, methodName={}, service:{}", lockId, scenesCode, methodName, "FpmCalculateConsistencyService");
    }
}
