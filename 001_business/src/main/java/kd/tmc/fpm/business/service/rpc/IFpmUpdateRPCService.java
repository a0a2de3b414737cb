/*
 * Defines the data-upgrade RPC contract. It holds two shared RpcResult constants, one for success
 * and one for error, each with a localized message. Its default upgrade methods do no work and
 * return the success constant as JSON.
 */
package kd.tmc.fpm.business.service.rpc;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;

/**
 * 预算管理数据升级接口
 */
public interface IFpmUpdateRPCService {

    RpcResult MARK_RPC_SERVICE_SUCCESS = new RpcResult(RpcResultStatusCode.SUCCESS,
            ResManager.loadKDString("数据升级服务执行成功", "IFpmUpdateRPCService_0",
                    "tmc-fpm-business", new Object[0]));

    RpcResult MARK_RPC_SERVICE_FAILURE = new RpcResult(RpcResultStatusCode.ERROR,
            ResManager.loadKDString("数据升级服务执行失败", "IFpmUpdateRPCService_1",
                    "tmc-fpm-business", new Object[0]));

    /**
     * 数据升级
     */
    default String upgrade(List param) {
        // The default ignores the parameter list. Implementations override this overload to act on
        // it.
        return JSON.toJSONString(MARK_RPC_SERVICE_SUCCESS);
    }

    /**
     * 执行数据升级
     */
    default String upgrade() {
        return JSON.toJSONString(MARK_RPC_SERVICE_SUCCESS);
    }
}
