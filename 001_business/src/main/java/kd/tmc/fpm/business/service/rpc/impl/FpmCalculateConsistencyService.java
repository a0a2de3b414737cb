/*
 * Runs a deferred calculation step as an eventual-consistency service, choosing the step by the
 * "methodName" entry of the CommonParam. Only "updateBeginEndSubjectRealAmount" does work. It
 * reads the lock id, report ids, report period id and plan system from the same parameter map and
 * passes them to the report calculation service.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import java.util.Set;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateAsyncService;
import kd.tmc.fpm.business.mvc.service.calculate.impl.ReportCalculateAsyncServiceImpl;

/**
 * 本地消息表 预算数据中台服务实现
 */
public class FpmCalculateConsistencyService extends EventualConsistencyService {

    private static final String METHOD_NAME = "methodName";

    private ReportCalculateAsyncService calculateAsyncService = new ReportCalculateAsyncServiceImpl();

    @Override
    public DtxResponse execute(Object params, Object context) throws Exception {
        CommonParam commonParam = (CommonParam) params;
        String methodName = commonParam.get(METHOD_NAME).toString();
        // Any other method name does nothing and still returns an empty response.
        if("updateBeginEndSubjectRealAmount".equals(methodName)){
            String lockId = (String) commonParam.get("lockId");
            // The casts assume the caller stored values of exactly these types. A mismatch throws
            // ClassCastException.
            Set<Long> reportIds = (Set<Long>) commonParam.get("reportIds");
            Long reportPeriodId = (Long) commonParam.get("reportPeriodId");
            FundPlanSystem system = (FundPlanSystem)commonParam.get("system");

            calculateAsyncService.updateBeginEndSubjectRealAmount(lockId, reportIds, reportPeriodId, system);
        }
        return new CommonDtxResponse();
    }

}
