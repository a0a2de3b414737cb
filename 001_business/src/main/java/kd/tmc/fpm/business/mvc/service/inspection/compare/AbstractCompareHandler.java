/*
 * Base for compare handlers whose default rule skips their work once the shared chain context
 * already holds an EXCEPTION result.
 */
package kd.tmc.fpm.business.mvc.service.inspection.compare;

import kd.tmc.fpm.business.domain.enums.InspectionExecResult;

/**
 * 抽象数据比对处理实现
 */
public abstract class AbstractCompareHandler implements CompareHandler {

    @Override
    public boolean isSkip(InspectChainContext context) {
        return context.getExecResult() == InspectionExecResult.EXCEPTION;
    }
}
