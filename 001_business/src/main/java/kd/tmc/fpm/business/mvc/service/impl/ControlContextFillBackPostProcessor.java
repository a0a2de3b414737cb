/*
 * Fills the shared ControlContext before control execution. It records every parameter's bill
 * match rule and loads each distinct fund plan system those rules point to. For pre-occupy write
 * or delete operations it also loads the control strategies of those systems. Finally, for
 * positive operation types, it stores the current minimum request id taken from the update-info
 * repository. Other post-processors read this state back; ControlExecuteParamPostProcessorImpl,
 * for instance, looks up systems by id through controlContext.getSystem.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IControlRequestUpdateInfoRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class ControlContextFillBackPostProcessor implements IControlExecuteParamPostProcessor {

    private static final Log logger = LogFactory.getLog(ControlContextFillBackPostProcessor.class);

    private IDimensionRepository dimensionRepository;

    private IControlRepository controlRepository;

    private IControlRequestUpdateInfoRepository controlRequestUpdateInfoRepository;

    public ControlContextFillBackPostProcessor() {
        // The three repositories are fetched once from FpmServiceFactory at construction and
        // reused on every postProcess call.
        dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
        controlRepository = FpmServiceFactory.getBizService(IControlRepository.class);
        controlRequestUpdateInfoRepository = FpmServiceFactory.getBizService(IControlRequestUpdateInfoRepository.class);
    }

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> paramDTOList) {
        logger.info("填充完整上下文start。。。。。");
        List<BillMatchRule> billMatchRules = paramDTOList.stream().map(ControlExecuteParam::getMatchRule).collect(Collectors.toList());
        controlContext.addBillMatchRule(billMatchRules);
        // 查所有系统
        Set<Long> systemIds = billMatchRules.stream().map(BillMatchRule::getSystemId).collect(Collectors.toSet());
        for (Long systemId : systemIds) {
            FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(systemId);
            controlContext.addSystem(fundPlanSystem);
        }
        PlanExecuteOpType planExecuteOpType = controlContext.getPlanExecuteOpType();
        if (planExecuteOpType == PlanExecuteOpType.PRE_OCCUPY_WRITE || planExecuteOpType == PlanExecuteOpType.PRE_OCCUPY_DELETE) {
            // 查控制策略
            if (EmptyUtil.isEmpty(systemIds)) {
                return;
            }
            List<ControlStrategy> controlStrategies = controlRepository.loadStrategy(systemIds, true);
            controlContext.addControlStrategy(controlStrategies);
        }

        getAndFillMaxRequestId(controlContext);

        logger.info("填充完整上下文end。。。。");
    }


    private void getAndFillMaxRequestId(ControlContext controlContext) {
        // Negative operation types leave the context's minimum request id untouched.
        if (!controlContext.getPlanExecuteOpType().isPositiveOp()) {
            return;
        }
        Long currentConsumedMaxRequestId = controlRequestUpdateInfoRepository.getCurrentInitMinRequestId();
        controlContext.setCurrentMinRequestId(currentConsumedMaxRequestId);
    }

    @Override
    public int getOrder() {
        // -90 is lower than the -10 returned by ControlExecuteParamPostProcessorImpl, which reads
        // the systems loaded here.
        return -90;
    }

}
