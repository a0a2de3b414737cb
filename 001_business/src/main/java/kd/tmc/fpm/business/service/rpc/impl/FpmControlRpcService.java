/*
 * Provides budget control over RPC. dispatch turns the control type into a PlanExecuteOpType and
 * builds a ControlContext from the route key and operation name. For "tryControl", it generates
 * execution log parameters for the bills and has the control execute manager prepare them. The
 * result, or an error message if any exception occurs, is serialized by FpmSerializeUtil and
 * returned.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.context.ControlBotpUpperHolder;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.mvc.service.IControlExecuteManager;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.service.rpc.IFpmControlRpcService;
import kd.tmc.fpm.business.service.rpc.helper.GenerateControlExecLogParamHelper;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * @Description: 预算管控rpc服务实现
 */
public class FpmControlRpcService implements IFpmControlRpcService {

    private static final Log logger = LogFactory.getLog(FpmControlRpcService.class);

    @Override
    public String dispatch(DynamicObject[] selectBills,
                           String dbRouteKey,
                           String opBizName,
                           String controlType,
                           String methodName) {


        // Any method name other than "tryControl" returns this empty result, serialized.
        ControlResult controlResult = new ControlResult();
        try {

            PlanExecuteOpType planExecuteOpType = ITypeEnum.getByNumber(controlType, PlanExecuteOpType.class);


            switch (methodName) {
                case "tryControl":
                    controlResult = tryControl(selectBills, getControlContext(dbRouteKey, opBizName, planExecuteOpType));
                default:
                    break;
            }


        } catch (Exception e) {
            logger.error("执行记录校验工作失败，异常信息如下：", e);
            // A new result replaces any partial one, so the caller sees only the exception
            // message.
            controlResult = new ControlResult();
            controlResult.setErrMsg(e.getMessage());
        }

        return FpmSerializeUtil.serialize(controlResult);
    }

    private ControlResult tryControl(DynamicObject[] selectBills, ControlContext controlContext) {

        ControlResult controlResult = new ControlResult();
        try {
            // The bills are kept in the holder while parameters are generated and prepared. The
            // finally block removes them so they do not carry over to later calls, even when an
            // exception is thrown.
            ControlBotpUpperHolder.set(selectBills);
            // 生成执行记录参数

            List<ControlExcuteServiceLogParamDTO> executeServiceLogParamDTOList = GenerateControlExecLogParamHelper
                    .generatePlanExecuteRecordParamsOfWrite(selectBills, controlContext);

            IControlExecuteManager executeManager = FpmServiceFactory.getBizService(IControlExecuteManager.class);
            controlResult = executeManager.prepare(controlContext, executeServiceLogParamDTOList);


        } finally {
            ControlBotpUpperHolder.clean();
        }

        return controlResult;
    }

    private ControlContext getControlContext(String dbRouteKey, String opBizName, PlanExecuteOpType planExecuteOpType) {
        ControlContext controlContext = new ControlContext();
        controlContext.setDbRouteKey(dbRouteKey);

        // The operation code is the text before the first hyphen; for example, "submit-x" gives
        // "submit". Without a hyphen, the whole name is the code. A null name throws here, and
        // dispatch catches it.
        String[] split = opBizName.split("-");
        controlContext.setOpName(opBizName);
        controlContext.setOpCode(split[0]);
        controlContext.setPlanExecuteOpType(planExecuteOpType);
        return controlContext;
    }


}
