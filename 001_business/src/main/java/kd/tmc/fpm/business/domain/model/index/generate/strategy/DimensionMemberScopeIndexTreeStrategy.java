/*
 * Narrows an index tree to the member scope set on each template dimension, with every non-detail
 * template dimension forming its own group. The constructor indexes system dimensions by id and
 * template dimensions by dimension id. getDimensionGroupList pairs the two maps up, and
 * getDimMemberList prunes each DimensionInfo's member tree in place. Pruning keeps scope members
 * plus all their ancestors. It relies on memberScopeWithParent, which getDimMemberList rebuilds
 * before the recursive helper reads it. Summary references and summary nodes are always off.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 维度成员范围
 *
 */
public class DimensionMemberScopeIndexTreeStrategy implements IndexTreeGenerateStrategy {

    private Map<Long, Dimension> dimensionMap;

    private Map<Long, TemplateDim> templateDimMap;

    /**
     * Ids of the current dimension's scope members and all of their ancestors. It is rebuilt on
     * each getDimMemberList call and read by removeChildMemberByMemberScope, so the helper is only
     * meaningful after that rebuild.
     */
    private Set<Long> memberScopeWithParent;


    public DimensionMemberScopeIndexTreeStrategy(List<TemplateDim> templateDimList, FundPlanSystem system) {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so each system
        // dimension id and each template dimension id must appear once.
        this.dimensionMap = system.getDimList().stream()
                .collect(Collectors.toMap(Dimension::getId, Function.identity()));
        this.templateDimMap = templateDimList.stream()
                .collect(Collectors.toMap(TemplateDim::getDimensionId, Functions.identity()));
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        List<List<Dimension>> groupList = new LinkedList<>();

        // Iteration follows the map's order rather than the order of the template list, so group
        // order is not tied to how the template lists its dimensions.
        for (Map.Entry<Long, TemplateDim> dimensions : templateDimMap.entrySet()) {
            TemplateDim templateDim = dimensions.getValue();
            if (templateDim.getDimType() == DimensionType.DETAILDIM) {
                continue;
            }
            Dimension dimension = dimensionMap.get(templateDim.getDimensionId());
            // A template dimension with no matching system dimension is skipped instead of
            // failing.
            if (Objects.isNull(dimension)) {
                continue;
            }
            groupList.add(Lists.newArrayList(dimension));
        }

        // Reached when every template dimension is a detail dimension or unknown to the system.
        if (groupList.size() == 0) {
            throw new IllegalArgumentException("Main dimension not found in report");
        }
        return groupList.stream().map(o -> o.stream().map(DimensionInfo::new).collect(Collectors.toList())).collect(Collectors.toList());
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        TemplateDim templateDim = templateDimMap.get(dimension.getDimensionId());
        if (templateDim == null) {
            throw new IllegalArgumentException("TemplateDim not found: dimensionId = " + dimension.getDimensionId());
        }
        this.memberScopeWithParent = new HashSet<>(templateDim.getMemberScope().size());
        Map<Long, MemberInfo> memMap = dimension.getAllDimMemberList().stream().collect(Collectors.toMap(MemberInfo::getMemberId, Functions.identity()));
        // Walks from each scope member up through getParent. For example, scope {C} with C under B
        // under A gives {C, B, A}. Scope ids absent from the dimension's members are ignored.
        for (Long memberId : templateDim.getMemberScope()) {
            MemberInfo dimMember = memMap.get(memberId);
            while (dimMember != null) {
                memberScopeWithParent.add(dimMember.getMemberId());
                dimMember = dimMember.getParent();
            }
        }

        // Out-of-scope top-level members are collected and removed after the loop, because
        // removing during the for-each would throw ConcurrentModificationException. Below a kept
        // member, children that are neither in scope nor ancestors of a scope member are pruned
        // too.
        List<MemberInfo> waitRemoveInfo = new LinkedList<>();
        for (MemberInfo member : dimension.getMemberList()) {
            if (!memberScopeWithParent.contains(member.getMemberId())) {
                waitRemoveInfo.add(member);
            } else {
                removeChildMemberByMemberScope(member);
            }
        }

        // The DimensionInfo's own member list is changed and returned, not a new list.
        dimension.getMemberList().removeAll(waitRemoveInfo);
        return dimension.getMemberList();
    }

    /**
     * Drops children outside memberScopeWithParent, then recurses into the survivors, so the whole
     * subtree below member is pruned.
     */
    private void removeChildMemberByMemberScope(MemberInfo member) {
        List<MemberInfo> childMemList = member.getChildren();
        if (childMemList != null) {
            childMemList.removeIf(o -> !memberScopeWithParent.contains(o.getMemberId()));
            if (childMemList.size() > 0) {
                for (MemberInfo childMem : childMemList) {
                    removeChildMemberByMemberScope(childMem);
                }
            }
        }
    }

    /**
     * Member-scope trees build no summary references, whatever the input.
     */
    @Override
    public boolean buildSummaryReference() {
        return false;
    }

    @Override
    public boolean isSummaryNode(MemberInfo memberInfo) {
        return false;
    }
}
