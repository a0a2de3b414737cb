/*
 * Commits control execution records as an eventual-consistency service, using the record id list
 * stored under "ctrRecordList" in the CommonParam. When at least one non-null id is present, it
 * calls the control execute manager's commit. It returns an empty response in either case.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.service.IControlExecuteManager;
import kd.tmc.fpm.business.mvc.service.impl.ControlExecuteManagerImpl;

/**
 * 本地消息表 预算数据中台服务实现
 */
public class FpmControlSubmitService extends EventualConsistencyService {

    private static final String CTR_RECORD_LIST_FIELD = "ctrRecordList";

    private IControlExecuteManager controlExecuteManager = new ControlExecuteManagerImpl();

    @Override
    public DtxResponse execute(Object params, Object context) throws Exception {
        CommonParam commonParam = (CommonParam) params;
        List<Long> recordIdObj = (List<Long>) commonParam.get(CTR_RECORD_LIST_FIELD);


        // Null ids are filtered out to test for emptiness. If no non-null id remains, an empty
        // response is returned without calling commit.
        List<Long> recordIdList = recordIdObj.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(recordIdList)) {
            return new CommonDtxResponse();
        }


        controlExecuteManager.commit(recordIdObj);

        return new CommonDtxResponse();
    }

}
