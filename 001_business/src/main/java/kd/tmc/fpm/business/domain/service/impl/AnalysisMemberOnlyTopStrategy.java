/*
 * Narrows a template dimension's member scope to its topmost members, but only for dimensions
 * registered with the strategy. For each member in the scope it walks up the parent chain and
 * keeps the highest ancestor that is also in the scope, then returns those ids without duplicates.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;

/**
 * @description 分析显示维度成员策略
 */
public class AnalysisMemberOnlyTopStrategy implements IDimensionMemberStrategy {

    /**
     * 仅显示上级维度成员的维度Id 集合 - 需要过滤当前父级维度及父父级维度
     */
    private Set<Long> dimensionIds;

    public AnalysisMemberOnlyTopStrategy() {
        dimensionIds = new HashSet<>(2);
    }

    public AnalysisMemberOnlyTopStrategy addDimensionId(Long dimensionId) {
        // Ids that EmptyUtil treats as empty are not registered.
        if (EmptyUtil.isNoEmpty(dimensionId)) {
            dimensionIds.add(dimensionId);
        }
        return this;
    }

    @Override
    public List<?> getMemberScope(Dimension dimension, TemplateDim templateDim) {
        // null tells fillDimensionConditionInfo to try the next strategy.
        if (!dimensionIds.contains(dimension.getId())) {
            return null;
        }
        // Each scope id must belong to the dimension; an id not found gives a null member, and
        // getParent then throws NullPointerException. The result order follows this HashSet's
        // iteration, not the scope's order.
        Set<Long> memberScope = new HashSet<>(templateDim.getMemberScope());
        Map<Long, DimMember> dimMemberMap = dimension.getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (oldValue, newValue) -> oldValue));
        List<Long> parents = new ArrayList<>(memberScope.size());
        for (Long memberId : memberScope) {
            DimMember dimMember = dimMemberMap.get(memberId);
            // Example: with scope {A, A11, B1}, where A11's parent A1 has parent A and B1's parent
            // B is outside the scope, the result is [A, B1] in some order.
            Long topIdFormMemberScope = getTopIdFormMemberScope(memberScope, dimMember);
            if (!parents.contains(topIdFormMemberScope)) {
                parents.add(topIdFormMemberScope);
            }
        }
        return parents;
    }

    private Long getTopIdFormMemberScope(Set<Long> memberScope, DimMember dimMember) {

        DimMember parent = dimMember.getParent();
        DimMember currentExist = dimMember;

        // Keeps climbing past ancestors outside the scope, so a gap in the chain does not stop the
        // search; the last in-scope ancestor seen is the highest.
        while (parent != null) {
            if (memberScope.contains(parent.getId())) {
                currentExist = parent;
            }
            parent = parent.getParent();
        }
        return currentExist.getId();
    }
}
