/*
 * Maps each control execute parameter's bill data onto plan dimensions and writes the results back
 * into that parameter. For each parameter it builds two mapping requests against the parameter's
 * fund plan system, taken from the context. The first is a Long-typed request whose callback sets
 * the report org id or the subject id; the second is an Object-typed request whose callback sets
 * the actual amount. DimensionMemberMappingManager runs the first kind over the systems' org and
 * subject main dimensions. DetailDimensionMappingManager runs the second over each system's
 * plan-amount detail dimension, except for RELEASE operations. The systems must already be in the
 * context.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.DimensionMemberMappingParam;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dimmapping.impl.DetailDimensionMappingManager;
import kd.tmc.fpm.business.mvc.service.dimmapping.impl.DimensionMemberMappingManager;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.utils.CommonUtils;

public class ControlExecuteParamPostProcessorImpl implements IControlExecuteParamPostProcessor {
    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        // This list is filled as a side effect inside the map below, so it holds one entry per
        // parameter only after collect has run; it is consumed last, by the detail mapping.
        List<DimensionMemberMappingParam<Object>> objectDimensionMemberMappingParam = new ArrayList<>(controlExecuteParamList.size());
        // 维度映射
        List<DimensionMemberMappingParam<Long>> dimensionMemberMappingParamList = controlExecuteParamList.stream().map(p -> {
            DimensionMemberMappingParam.DimensionMemberMappingParamBuilder<Object> objBuilder = DimensionMemberMappingParam.builder();
            // The callback closes over the parameter p, so each mapping result lands directly on
            // the parameter it came from.
            objectDimensionMemberMappingParam.add(objBuilder.billBizInfo(p.getBillBizInfo())
                    .billMatchRule(p.getMatchRule())
                    .fundPlanSystem(controlContext.getSystem(p.getSystemId()))
                    .callBack((dimension, value) -> {
                        // Only the plan-amount detail dimension feeds actAmount; values for other
                        // detail dimensions are ignored.
                        if (dimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                            p.setActAmount(CommonUtils.getBigDecimalValue(value));
                        }
                    }).build());

            DimensionMemberMappingParam.DimensionMemberMappingParamBuilder<Long> builder = DimensionMemberMappingParam.builder();
            return builder.billBizInfo(p.getBillBizInfo())
                    .billMatchRule(p.getMatchRule())
                    .fundPlanSystem(controlContext.getSystem(p.getSystemId()))
                    .callBack((dimension, memberId) -> {
                        // Org is tested before subject, so a dimension that answered true to both
                        // would set only reportOrgId.
                        if (dimension.getDimType().isOrgDim()) {
                            p.setReportOrgId(memberId);

                            return;
                        }
                        if (dimension.getDimType().isSubjectDim()) {
                            p.setSubjectId(memberId);
                            return;
                        }
                    }).build();
        }).collect(Collectors.toList());
        DimensionMemberMappingManager memberMappingManager = new DimensionMemberMappingManager();
        // Registers the ids of the org and subject main dimensions of every parameter's system;
        // parameters that share a system add the same ids again.
        controlExecuteParamList.stream()
                .map(ControlExecuteParam::getSystemId)
                .map(controlContext::getSystem)
                .map(FundPlanSystem::getMainDimList)
                .flatMap(Collection::stream)
                .filter(dimension -> dimension.getDimType().isSubjectDim() || dimension.getDimType().isOrgDim())
                .map(Dimension::getId)
                .forEach(memberMappingManager::addDimensionId);
        memberMappingManager.process(dimensionMemberMappingParamList);


        // 明细维度映射
        DetailDimensionMappingManager detailDimensionMappingManager = new DetailDimensionMappingManager();
        // getId is called on the lookup result without a check, so each system is expected to have
        // a PLAN_AMOUNT detail dimension.
        controlExecuteParamList.stream()
                .map(ControlExecuteParam::getSystemId)
                .map(controlContext::getSystem)
                .map(system -> system.getDetailDimensionByDetailType(DetailDimType.PLAN_AMOUNT))
                .map(Dimension::getId)
                .forEach(detailDimensionMappingManager::addDimensionId);
        // For RELEASE the amount mapping is skipped, so actAmount keeps whatever value the
        // parameter already had, while the org and subject mapping above has already run.
        if (controlContext.getPlanExecuteOpType() == PlanExecuteOpType.RELEASE) {
            return;
        }
        detailDimensionMappingManager.process(objectDimensionMemberMappingParam);
    }

    @Override
    public int getOrder() {
        return -10;
    }
}
