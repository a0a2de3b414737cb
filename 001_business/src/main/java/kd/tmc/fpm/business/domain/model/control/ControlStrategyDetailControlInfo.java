/*
 * Builds a DetailControlInfo for each control strategy and caches it by strategy ID; each one
 * records which dimension IDs refine control for which subject. A caller either passes a
 * ControlExecuteParam, whose system, report type and report organization are used to look up the
 * strategy in the ControlContext, or passes the strategy itself. For each strategy detail row, the
 * dimension bases are split by DimensionType.isDetailDim. Detail-dimension IDs go to addDetailDims
 * and the rest go to addOptionalDims, both tagged with the row's subject ID. The cache lasts as
 * long as this object and is never invalidated.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * @description: 管控细化信息,主要是用于找到对应的数据
 */

public class ControlStrategyDetailControlInfo {

    /**
     * 管控上下文
     */
    private ControlContext controlContext;

    /**
     * 明细，按管控策略ID缓存
     */
    private Map<Long, DetailControlInfo> detailControlInfoMap;


    /**
     * The cache starts empty and is filled lazily, one entry per strategy ID.
     */
    public ControlStrategyDetailControlInfo(ControlContext controlContext) {
        this.controlContext = controlContext;
        this.detailControlInfoMap = new HashMap<>(16);
    }

    public DetailControlInfo getDetailControlInfo(ControlExecuteParam controlExecuteParam){
        // When the context finds no strategy for the given system, report type and organization,
        // the null check in the overload below makes this return null.
        ControlStrategy controlStrategy = controlContext.getControlStrategy(controlExecuteParam.getSystemId(),
                controlExecuteParam.getReportTypeId(), controlExecuteParam.getReportOrgId());
        return getDetailControlInfo(controlStrategy);
    }

    public DetailControlInfo getDetailControlInfo(ControlStrategy controlStrategy){
        if (Objects.isNull(controlStrategy)) {
            return null;
        }
        // The info is built only on the first request for a strategy ID, and later calls return
        // that same instance even if the strategy's details have changed since. The strategy's
        // detail list must be non-null, because the loop iterates it directly.
        return detailControlInfoMap.computeIfAbsent(controlStrategy.getId(),k->{
            DetailControlInfo detailControlInfo = new DetailControlInfo(controlStrategy);
            List<ControlStrategyDetail> controlStrategyDetails = controlStrategy.getControlStrategyDetails();
            for (ControlStrategyDetail controlStrategyDetail : controlStrategyDetails) {
                List<ControlStrategyDetail.DetailControlBasis> detailControlBasisList = controlStrategyDetail.getDetailControlBasisList();
                if(EmptyUtil.isEmpty(detailControlBasisList)){
                    continue;
                }
                // 按是否明细维度拆分维度ID
                Map<Boolean, Set<Long>> dimensionTypeSetMap = detailControlBasisList.stream().collect(Collectors.groupingBy(detailControlBasis -> detailControlBasis.getDimensionType().isDetailDim(),
                        Collectors.mapping(ControlStrategyDetail.DetailControlBasis::getDimensionId, Collectors.toSet())));
                // Example: bases (detail type, 11), (detail type, 12), (detail type, 11) and
                // (non-detail type, 21) group to true = {11, 12} and false = {21}. So 11 and 12
                // are added once each as detail dims and 21 as an optional dim for this subject.
                Long subjectId = controlStrategyDetail.getSubjectId();
                Set<Long> set = dimensionTypeSetMap.get(Boolean.TRUE);
                if(EmptyUtil.isNoEmpty(set)){
                    detailControlInfo.addDetailDims(set,subjectId);
                }
                Set<Long> optionalDimIds = dimensionTypeSetMap.get(Boolean.FALSE);
                if(EmptyUtil.isNoEmpty(optionalDimIds)){
                    detailControlInfo.addOptionalDims(optionalDimIds,subjectId);
                }
            }
            return detailControlInfo;
        });
    }

}
