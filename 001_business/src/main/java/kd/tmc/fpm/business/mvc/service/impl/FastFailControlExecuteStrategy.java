/*
 * Decorator that runs the wrapped validation, then copies every failed parameter's cause into the
 * shared control result, keyed by bill id. It always returns success wrapping controlResult and
 * ignores the inner return value.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * @description 单条失败快速失败.
 *
 */
public class FastFailControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy {

    public FastFailControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        super.validate();
        List<ControlExecuteParam> failedControlExecuteParamList = controlContext.getFailedControlExecuteParamList();
        failedControlExecuteParamList.forEach(controlExecuteParam -> {
            controlResult.addErrMsg(controlExecuteParam.getBillBizInfo().getBillId(),
                    controlExecuteParam.getFailedCause());
        });
        // When the result still counts as successful but holds bill errors, all messages are
        // joined with CRLF into its overall message. For example, two failed bills give
        // "msgA\r\nmsgB".
        if (controlResult.isSuccess() && controlResult.hasError()) {
            controlResult.setErrMsg(String.join("\r\n",
                    controlResult.getBillIdErrorMsgInfoMap().values()));
        }
        return FpmOperateResult.success(controlResult);
    }

}
