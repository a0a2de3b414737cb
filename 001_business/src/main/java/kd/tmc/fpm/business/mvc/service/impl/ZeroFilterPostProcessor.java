/*
 * Removes, in place, every control execute parameter whose actual amount compares equal to zero,
 * but leaves the list untouched for delete and release operations. The list size is logged before
 * and after the filter so the number of dropped entries can be read from the log.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 * 过滤实际金额为0的控制执行参数
 */
public class ZeroFilterPostProcessor implements IControlExecuteParamPostProcessor {
    private static final Log logger = LogFactory.getLog(ZeroFilterPostProcessor.class);

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {

        if (controlContext.getPlanExecuteOpType().isDelete() || controlContext.getPlanExecuteOpType().isRelease()) {
            // 删除和释放操作不做过滤
            return;
        }
        logger.info("过滤匹配到的金额为0的数据，过滤前大小：{}", controlExecuteParamList.size());

        // The value goes through CommonUtils.getBigDecimalValue before comparison, and compareTo
        // ignores scale, so an amount of 0.00 is removed just like 0.
        controlExecuteParamList.removeIf(controlExecuteParam ->
                BigDecimal.ZERO.compareTo(CommonUtils.getBigDecimalValue(controlExecuteParam.getActAmount())) == 0);
        logger.info("过滤匹配到的金额为0的数据，过滤后大小：{}", controlExecuteParamList.size());

    }


}
