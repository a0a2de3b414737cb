/*
 * Decorator that, for occupy operations only, drops from the context's parameter list every bill
 * the shared control result already marks as an error. It then hands record handling to the
 * wrapped strategy, and non-occupy operations pass straight through.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * 异常占用数据处理.
 * @description 目前的处理方式是跳过异常数据继续处理.
 *
 */
public class FailedControlExecuteParamProcessControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy{

    public FailedControlExecuteParamProcessControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
    }

    @Override
    public ControlUpdateInfo handleRecord() {
        //非占用操作, 直接透传
        if(!controlContext.getPlanExecuteOpType().isOccupyOp()){
            return super.handleRecord();
        }
        //跳过校验失败的数据
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        // The list is changed in place and bills are matched by id, so every later stage also sees
        // the shorter list.
        controlExecuteParamList.removeIf(controlExecuteParam -> controlResult
                .isError(controlExecuteParam.getBillBizInfo().getBillId()));
        return super.handleRecord();
    }


}
