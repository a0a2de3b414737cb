/*
 * Checks that each plan execution parameter has a subject id, and does nothing for delete and
 * release operations. For WRITE, each parameter without a subject is moved out of the list into
 * the context's failed list with a message, so the rest can proceed. For any other operation, the
 * first parameter without a subject aborts the call with a KDBizException carrying that message.
 * getOrder sets its position among the other post-processors.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * 计划执行项参数科目检验
 */
public class SubjectCheckPostProcessorImpl implements IControlExecuteParamPostProcessor {

    private final static Log logger = LogFactory.getLog(SubjectCheckPostProcessorImpl.class);

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        if (controlContext.getPlanExecuteOpType().isDelete()
                || controlContext.getPlanExecuteOpType().isRelease()) {
            return;
        }
        logger.info("SubjectCheckPostProcessorImpl科目检验前大小：{}", controlExecuteParamList.size());
        // Example: three parameters, one with no subject. For WRITE the size logs read 3, then 2;
        // the failure is recorded and nothing is thrown. For any other non-delete, non-release
        // operation the list stays at 3 and the exception is thrown.
        if (controlContext.getPlanExecuteOpType() == PlanExecuteOpType.WRITE) {
            Iterator<ControlExecuteParam> iterator = controlExecuteParamList.iterator();
            while (iterator.hasNext()) {
                ControlExecuteParam controlExecuteParam = iterator.next();
                // 存在科目ID，跳过
                if (EmptyUtil.isNoEmpty(controlExecuteParam.getSubjectId())) {
                    continue;
                }
                String errorMsg = getErrorMsg(controlContext, controlExecuteParam);
                controlExecuteParam.setFailedCause(errorMsg);
                controlContext.addFailedControlExecuteParam(controlExecuteParam);
                // Removing through the iterator drops the element while looping without
                // ConcurrentModificationException, and shrinks the caller's own list.
                iterator.remove();
            }
        }
        logger.info("SubjectCheckPostProcessorImpl科目检验后大小：{}", controlExecuteParamList.size());
        // 其余操作，如果存在异常时候直接抛出异常
        String errorMsg = checkSubject(controlContext, controlExecuteParamList);
        if (EmptyUtil.isNoEmpty(errorMsg)) {
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * 检验计划科目
     *
     * @param controlContext          控制上下文
     * @param controlExecuteParamList 执行项集合
     * @return 错误信息
     */
    private static String checkSubject(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        // Only the first offending parameter is reported, so one message stands for the whole
        // batch.
        Optional<ControlExecuteParam> first = controlExecuteParamList.stream()
                .filter(controlExecuteParam -> EmptyUtil.isEmpty(controlExecuteParam.getSubjectId()))
                .findFirst();
        return first.map(controlExecuteParam -> getErrorMsg(controlContext, controlExecuteParam)).orElse(null);
    }


    /**
     * 获取异常
     *
     * @param controlExecuteParam 计划执行项参数
     * @return 错误信息
     */
    private static String getErrorMsg(ControlContext controlContext, ControlExecuteParam controlExecuteParam) {
        // Needs a match rule, a system found for the parameter's system id, and bill info; if any
        // of them is null, a NullPointerException is raised instead of a message.
        BillMatchRule matchRule = controlExecuteParam.getMatchRule();
        FundPlanSystem system = controlContext.getSystem(controlExecuteParam.getSystemId());
        String errorMsg = String.format(ResManager.loadKDString("单据【%1$s】使用体系【%2$s】业务取数规则【%3$s】匹配不到对应的计划科目", "SubjectCheckPostProcessorImpl_0", "tmc-fpm-business",
                        new Object[0]),
                controlExecuteParam.getBillBizInfo().getBillNo(), system.getName(), matchRule.getNumber());
        return errorMsg;
    }

    @Override
    public int getOrder() {
        // This value only sets this processor's place among the others that implement getOrder.
        return 5;
    }
}
