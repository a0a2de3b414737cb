/*
 * Filters the control execute parameters in place, dropping those that should not be controlled at
 * this point. A parameter is removed when the context has no ControlTime for its system id. For
 * the inspect-repair operation every remaining parameter is kept. Otherwise IExecuteTimeService
 * decides from the control time, operation name, bill entity type and plan execute op type.
 * getOrder returns -100 to place it among the other post-processors.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.IExecuteTimeService;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * 预算回控时机判断
 */
public class ControlTimeCheckProcessor implements IControlExecuteParamPostProcessor {

    private static final Log logger = LogFactory.getLog(ControlTimeCheckProcessor.class);
    private IExecuteTimeService executeTimeService;

    public ControlTimeCheckProcessor() {
        this.executeTimeService = FpmServiceFactory.getBizService(IExecuteTimeService.class);
    }

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        // Elements are removed through the iterator so the list can shrink while it is being
        // walked, which means the list passed in must be modifiable.
        Iterator<ControlExecuteParam> iterator = controlExecuteParamList.iterator();
        logger.info("校验执行控制时机start:原大小：{}。。。。。", controlExecuteParamList.size());
        while (iterator.hasNext()) {
            ControlExecuteParam controlExecuteParam = iterator.next();
            Long systemId = controlExecuteParam.getSystemId();
            ControlTime controlTime = controlContext.getControlTime(systemId);
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();

            // This check comes before the inspect-repair skip, so repairs still drop parameters
            // whose system has no control time.
            if (controlTime == null) {
                iterator.remove(); // 没有对应系统的控制时机，则删除这个元素
                continue;
            }

            // 巡检修复不需要判断执行时机
            if (Objects.equals(controlContext.getOpName(), "inspect-repair")) {
                continue;
            }
            // Example: a bill whose system has a ControlTime but no matching execute-time config
            // for this operation and entity type is removed here.
            boolean hasConfig = executeTimeService.hasConfig(controlTime, controlContext.getOpName(), billBizInfo.getEntityType(), controlContext.getPlanExecuteOpType());
            if (!hasConfig) {
                iterator.remove(); // 如果不需要控制，则删除这个元素
            }
		}
        logger.info("校验执行控制时机end:校验后大小：{}。。。。。", controlExecuteParamList.size());
	}

    @Override
    public int getOrder() {
        return -100;
    }

}
