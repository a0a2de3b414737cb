/*
 * Rolls back control execution records as an eventual-consistency service. It reads the record id
 * list stored under "ctrRecordList" in the CommonParam and passes it as is to the control execute
 * manager's rollback, then returns an empty response.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import java.util.List;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.tmc.fpm.business.mvc.service.IControlExecuteManager;
import kd.tmc.fpm.business.mvc.service.impl.ControlExecuteManagerImpl;

/**
 * 本地消息表 预算数据中台服务实现
 */
public class FpmControlRollBackService extends EventualConsistencyService {

    private static final String CTR_RECORD_LIST_FIELD = "ctrRecordList";

    private IControlExecuteManager controlExecuteManager = new ControlExecuteManagerImpl();


    @Override
    public DtxResponse execute(Object params, Object context) throws Exception {
        CommonParam commonParam = (CommonParam) params;

        List<Long> recordIdObj = (List<Long>) commonParam.get(CTR_RECORD_LIST_FIELD);
        // No null or empty check is made before calling rollback.
        controlExecuteManager.rollback(recordIdObj);

        return new CommonDtxResponse();
    }

}
