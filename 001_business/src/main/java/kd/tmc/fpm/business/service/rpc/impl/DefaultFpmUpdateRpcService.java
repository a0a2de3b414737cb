/*
 * Runs data upgrades named by a list of string parameters and reports the outcome as a JSON
 * RpcResult. ParamFactory turns each string into an IParam, which getUpgradeService resolves to an
 * IUpgradeService, and its updateData is run. A failure is recorded for its parameter and the loop
 * continues. Any recorded error turns the overall status to ERROR, with all messages joined by
 * semicolons.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Constructor;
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
import kd.tmc.fpm.business.service.rpc.param.IParam;
import kd.tmc.fpm.business.service.rpc.param.ParamFactory;

/**
 * 默认的升级执行器
 */
public class DefaultFpmUpdateRpcService implements IFpmUpdateRPCService {

    private static final Log LOGGER = LogFactory.getLog(DefaultFpmUpdateRpcService.class);

    @Override
    public String upgrade(List param) {

        RpcResult rpcResult = new RpcResult();
        // A null or empty list returns an ERROR result at once, without running any upgrade.
        if (EmptyUtil.isEmpty(param)) {
            rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
            rpcResult.setMessage(ResManager.loadKDString("参数不能为空", "DefaultFpmUpdateRpcService_0",
                    "tmc-fpm-business", new Object[0]));
            return JSON.toJSONString(rpcResult);
        }
        // The status starts as SUCCESS and is downgraded only if an error message is collected
        // below.
        rpcResult.setStatusCode(RpcResultStatusCode.SUCCESS);

        List<String> errorMsg = new ArrayList<>(8);
        for (Object obj : param) {
            // Entries that are not strings are only logged and skipped. They never add an error
            // message.
            if (!(obj instanceof String)) {
                LOGGER.info("参数类型不是字符串");
                continue;
            }

            String paramStr = (String) obj;
            IParam iParam = ParamFactory.getParam(paramStr);
            IUpgradeService upgradeServiceByTypeClass = null;
            try {
                upgradeServiceByTypeClass = getUpgradeService(iParam);
                upgradeServiceByTypeClass.updateData();
            } catch (KDBizException bizException) {
                LOGGER.error(bizException);
                // Business errors are recorded as the parameter string and the message joined by a
                // colon. This includes resolution failures raised by getUpgradeService.
                errorMsg.add(String.join(":", paramStr, bizException.getMessage()));
            } catch (Exception e) {
                LOGGER.error(e);
                // Other exceptions are passed to the service itself, which decides what to add to
                // errorMsg.
                upgradeServiceByTypeClass.handleException(e, errorMsg);
            }
        }

        if (EmptyUtil.isNoEmpty(errorMsg)) {
            rpcResult.setStatusCode(RpcResultStatusCode.ERROR);
            rpcResult.setMessage(errorMsg.stream().collect(Collectors.joining(";")));
        }

        return JSON.toJSONString(rpcResult);
    }

    protected IUpgradeService getUpgradeService(IParam iParam) {
        // Resolution order: a service registered in the enum for the class name wins. An empty
        // class name returns the default service. Otherwise the class is loaded by name and
        // instantiated.
        IUpgradeService upgradeServiceByTypeClass = UpgradeServiceEnum.getUpgradeServiceByTypeClass(iParam.getUpgradeClassName());
        if (upgradeServiceByTypeClass != UpgradeServiceEnum.DEFAULT_UPDATE_SERVICE.getInstance()) {
            return upgradeServiceByTypeClass;
        }

        if(EmptyUtil.isEmpty(iParam.getUpgradeClassName())){
            return upgradeServiceByTypeClass;
        }
        
        // 如果没有找到业务实现类实现，那么就从类名反射获取实现类对象
        try {
            // The class is loaded with this class's loader and without running static
            // initializers. asSubclass throws if the class does not implement IUpgradeService.
            Class<? extends IUpgradeService> aClass = Class.forName(iParam.getUpgradeClassName(), false,
                    DefaultFpmUpdateRpcService.class.getClassLoader()).asSubclass(IUpgradeService.class);
            Constructor<?> constructor;
            try {
                // A constructor taking IParam is tried first so the service receives its
                // parameter. If there is none, the no-argument constructor is used.
                constructor = aClass.getConstructor(IParam.class);
                upgradeServiceByTypeClass = (IUpgradeService) constructor.newInstance(iParam);
            } catch (NoSuchMethodException e) {
                LOGGER.error("NoSuchMethodException", e);
                upgradeServiceByTypeClass = (IUpgradeService) aClass.newInstance();
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // Any loading or instantiation failure is raised as a KDBizException, which upgrade()
            // catches and records as an error for that parameter.
            throw new KDBizException(e.getMessage());
        }
        return upgradeServiceByTypeClass;
    }
}
