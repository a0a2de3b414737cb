/*
 * Balance-query variant of the match back-fill step: it fills matched report data onto the control
 * parameters and then hands validation to the wrapped strategy.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * description: 余额查询用的匹配信息回填：只把匹配到的编制数据回填到控制参数上。
 * 余额查询不占用额度，匹配失败的参数不计为错误，也不做明细控制校验和汇率折算。
 */
public class NewMatchInfoBackFillBalanceQueryControlExecuteStrategy extends NewMatchInfoBackFillControlExecuteStrategy {

    public NewMatchInfoBackFillBalanceQueryControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        logger.info("余额查询，回填匹配信息。。。。");
        fillAddControlExecuteParam();
        // Calls the wrapped strategy's validate directly instead of super.validate.
        return abstractControlExecuteStrategy.validate();
    }

    /**
     * 只回填匹配信息
     */
    @Override
    protected void fillAddControlExecuteParam() {
        fillAddControlExecuteParamIfNeed();
    }

    /**
     * 只处理匹配成功的结果
     */
    @Override
    public MatchResultProcess getMatchResultProcess() {
        return new SuccessMatchResultProcess(this);
    }
}
