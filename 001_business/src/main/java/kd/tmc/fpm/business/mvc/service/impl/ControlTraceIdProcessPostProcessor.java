/*
 * Sets up the ControlTraceManager on the control context from the bills in both the current and
 * the failed control parameters. The distinct BillBizInfo values of the current parameters come
 * first, followed by the distinct ones of the failed parameters, so a bill that is in both lists
 * appears twice. The trace id manager comes from BillTraceIdManagerFactory and is built from the
 * current parameters only, not the failed ones.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.control.factory.BillTraceIdManagerFactory;
import kd.tmc.fpm.business.mvc.service.control.trace.IBillTraceIdManager;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * @description 管控链路处理
 */
public class ControlTraceIdProcessPostProcessor implements IControlExecuteParamPostProcessor {

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        initControlTraceManager(controlContext,controlExecuteParamList);
    }

    private void initControlTraceManager(ControlContext controlContext, List<ControlExecuteParam> paramDTOList) {
        List<BillBizInfo> collect = paramDTOList.stream().map(ControlExecuteParam::getBillBizInfo)
                .distinct().collect(Collectors.toList());
        collect.addAll(controlContext.getFailedControlExecuteParamList().stream().map(ControlExecuteParam::getBillBizInfo)
                .distinct().collect(Collectors.toList()));

        IBillTraceIdManager defaultBillTraceIdManager = BillTraceIdManagerFactory.getControlTraceBreakManager(controlContext,paramDTOList);
        ControlTraceManager instance = ControlTraceManager.getInstance(defaultBillTraceIdManager, collect);
        controlContext.setControlTraceManager(instance);
    }


    /**
     * Ordering value 15, against 20 for ControlTraceFillBackProcessor.
     */
    @Override
    public int getOrder() {
        return 15;
    }
}
