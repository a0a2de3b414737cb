/*
 * Resolves main-dimension members for a batch of bill mapping parameters and passes each matched
 * member id to the parameter's callback. The public doProcess gathers the dimension member
 * mappings of the requested dimensions from every parameter's match rule into one
 * DimMappingBaseDataProvider. It then runs the per-parameter doProcess with that shared provider.
 * For each requested dimension, the configured member mapping is tried first. Only if it yields no
 * member id are the dimension's members filtered by the bill property value. The listener gets one
 * success or failure event per dimension that has a mapping.
 */
package kd.tmc.fpm.business.mvc.service.dimmapping.impl;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.DimensionMemberMappingParam;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.match.DimMatchEvent;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * Callback values are member ids, hence the Long type argument.
 */
public class DimensionMemberMappingManager extends AbstractDimensionMemberMappingManager<Long> {

    @Override
    public void doProcess(List<DimensionMemberMappingParam<Long>> dimensionMemberMappingParamList) {
        // Null rules, mapping lists, mappings and dim mappings are skipped, and the base-class
        // matchAll/dimensionIds filter limits loading to the requested dimensions.
        List<DimMemberMapping> dimMemberMappingList = dimensionMemberMappingParamList.stream().map(DimensionMemberMappingParam::getBillMatchRule)
                .filter(Objects::nonNull)
                .map(BillMatchRule::getMappings)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .filter(matchMapping -> matchAll || dimensionIds.contains(matchMapping.getDimId()))
                .map(MatchMapping::getDimMapping)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // Built once for the whole batch, so its base data is shared by every parameter.
        DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList);

        for (DimensionMemberMappingParam<Long> dimensionMemberMappingParam : dimensionMemberMappingParamList) {
            doProcess(dimensionMemberMappingParam, dimMappingBaseDataProvider);
        }
    }

    private void doProcess(DimensionMemberMappingParam<Long> dimensionMemberMappingParam,
                           DimMappingBaseDataProvider dimMappingBaseDataProvider) {
        BillMatchRule matchRule = dimensionMemberMappingParam.getBillMatchRule();
        List<MatchMapping> mappings = matchRule.getMappings();

        FundPlanSystem system = dimensionMemberMappingParam.getFundPlanSystem();
        BiConsumer<Dimension, Long> callBack = dimensionMemberMappingParam.getCallBack();
        // Iterates the base-class dimensionIds rather than the rule's mappings, so only those
        // dimensions are resolved for each parameter.
        for (Long dimensionId : dimensionIds) {
            Dimension dimension = system.getMainDimensionByDimensionId(dimensionId);

            Optional<MatchMapping> first = mappings.stream().filter(matchMapping ->
                            Objects.equals(matchMapping.getDimId(), dimensionId))
                    .findFirst();
            // A rule without a mapping for this dimension is logged as belonging to another system
            // and gets neither a callback nor an event.
            if (!first.isPresent()) {
                logger.info("维度：{}，为其他体系的维度", dimensionId);
                continue;
            }
            MatchMapping dimensionMatchMapping = first.get();

            Map<String, Object> billBizPropMap = getBizPropMap(dimensionMemberMappingParam.getBillBizInfo().getBizProps());

            // The function built by the base class turns the mapping into a member id through the
            // shared provider; its result may be null.
            Function<MatchMapping, Long> dimMemberMappingConsumer = getDimMemberMappingFunction(billBizPropMap, dimMappingBaseDataProvider);
            //字段值匹配到的成员可能为空
            Long memberId = dimMemberMappingConsumer.apply(dimensionMatchMapping);
            String bizProp = dimensionMatchMapping.getBizProp();
            Object bizPropValue = billBizPropMap.get(bizProp);

            // A member found through member mapping wins, and the property-value match below is
            // skipped.
            if (EmptyUtil.isNoEmpty(memberId)) {
                logger.info("体系：{}，匹配规则：{}，维度：{}，通过维度成员映射匹配到了编报主体", system.getName(), matchRule.getNumber(), dimension.getName(), memberId);
                callBack.accept(dimension, memberId);
                notifySuccess(dimensionMemberMappingParam.getDimMatchListener(),
                        () -> DimMatchEvent.builder()
                        .billMatchRule(matchRule)
                        .fundPlanSystem(system)
                        .matchMapping(dimensionMatchMapping)
                        .matchedValue(memberId)
                        .dimension(dimension)
                        .originalStringValue(StringHelper.getStringValue(bizPropValue))
                        .build());
                continue;
            }
            //通过字段值匹配
            Predicate<DimMember> reportOrgPredicate = getDimensionPredicate(dimensionMatchMapping, bizPropValue);

            List<DimMember> dimMemberList = dimension.getAllDimMemberList().stream()
                    .filter(reportOrgPredicate::test)
                    .collect(Collectors.toList());
            if (EmptyUtil.isEmpty(dimMemberList)) {
                logger.info("体系：{}，匹配规则：{}，维度：{}对应的成员中，属性:{}匹配到底字段值：{}找不到按：{}匹配的成员",
                        system.getName(),
                        matchRule.getNumber(),
                        dimension.getName(),
                        bizProp,
                        bizPropValue,
                        CommonUtils.getEnumNumberOrDefault(dimensionMatchMapping.getMatchPropType(), ""));
                // No callback is made on failure, so the caller receives nothing for this
                // dimension.
                notifyFailed(dimensionMemberMappingParam.getDimMatchListener(),
                        () -> DimMatchEvent.builder()
                        .billMatchRule(matchRule)
                        .fundPlanSystem(system)
                        .dimension(dimension)
                        .matchMapping(dimensionMatchMapping)
                        .originalStringValue(StringHelper.getStringValue(bizPropValue))
                        .build());
                continue;
            }
            // Each matching member gets its own callback call, so two matches give two calls. The
            // listener gets one success event whose matchedValue is the whole member list, unlike
            // the single Long sent in the member-mapping case.
            for (DimMember dimMember : dimMemberList) {
                logger.info("体系：{}，匹配规则：{}，维度：{}匹配到成员:{},id:{}",
                        system.getName(),
                        matchRule.getNumber(),
                        dimension.getName(),
                        dimMember.getName(), dimMember.getId());
                callBack.accept(dimension, dimMember.getId());
            }
            notifySuccess(dimensionMemberMappingParam.getDimMatchListener(),
                    () -> DimMatchEvent.builder()
                    .billMatchRule(matchRule)
                    .fundPlanSystem(system)
                    .matchMapping(dimensionMatchMapping)
                    .matchedValue(dimMemberList)
                    .dimension(dimension)
                    .originalStringValue(StringHelper.getStringValue(bizPropValue))
                    .build());
        }
    }
}
