/*
 * Runs a batch of data upgrades named by the caller and reports the outcome as a JSON-serialized
 * RpcResult. Each string in the list is resolved to an IUpgradeService through UpgradeServiceEnum,
 * and that service's updateData runs in turn. Failures are gathered into one message list, which
 * handleException also receives, and the final status depends on whether that list ends up
 * non-empty.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.enums.UpgradeServiceEnum;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.business.service.rpc.IFpmUpdateRPCService;

public class FpmTemplateUpdateRPCService implements IFpmUpdateRPCService {

    private static final Log LOGGER = LogFactory.getLog(FpmTemplateUpdateRPCService.class);


    @Override
    public String upgrade(List param) {
        RpcResult rpcResult = new RpcResult();
        // An empty list returns ERROR at once, and no upgrade runs.
        if (EmptyUtil.isEmpty(param)) {
            rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
            rpcResult.setMessage(ResManager.loadKDString("参数不能为空", "FpmTemplateUpdateRPCService_0", "tmc-fpm-business", new Object[0]));
            return JSON.toJSONString(rpcResult);
        }
        // Status starts as SUCCESS and is lowered to ERROR only after the loop, so skipped
        // non-string entries never cause a failure status.
        rpcResult.setStatusCode(RpcResultStatusCode.SUCCESS);
        List<String> errorMsg = new ArrayList<>(8);
        for (Object classNameObj : param) {
            if (!String.class.isInstance(classNameObj)) {
                LOGGER.info("参数类型不是字符串");
                continue;
            }
            String className = (String) classNameObj;
            IUpgradeService upgradeServiceByTypeClass = UpgradeServiceEnum.getUpgradeServiceByTypeClass(className);
            // Each upgrade is isolated: a failure is recorded and the loop moves on to the next
            // class name.
            try {
                upgradeServiceByTypeClass.updateData();
            } catch (KDBizException bizException) {
                LOGGER.error(bizException);
                // For class name "A" failing with message "x", the recorded entry is "A:x".
                errorMsg.add(String.join(":", className, bizException.getMessage()));
            } catch (Exception e) {
                LOGGER.error(e);
                // Other exceptions are handed to the service, which decides what, if anything, to
                // add to errorMsg.
                upgradeServiceByTypeClass.handleException(e, errorMsg);
            }
        }
        if (EmptyUtil.isNoEmpty(errorMsg)) {
            rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
            // All entries are joined with ";", e.g. "A:x;B:y".
            rpcResult.setMessage(errorMsg.stream().collect(Collectors.joining(";")));
        }
        return JSON.toJSONString(rpcResult);
    }


}
