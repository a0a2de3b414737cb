/*
 * Builds the index tree for a report data source from its template. Page, row and column
 * dimensions become up to three groups, and each dimension's members are cut down to the
 * template's member scope. The constructor indexes system dimensions by id and template dimensions
 * by dimension id. getDimMemberList prunes the DimensionInfo's member tree in place through
 * memberScopeWithParent, which it rebuilds before the recursive helper reads it. Summary
 * references and summary nodes are always off.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import com.google.common.base.Functions;

import java.util.Arrays;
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
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class ReportDataIndexTreeStrategy implements IndexTreeGenerateStrategy {

    private ReportDataSource report;

    private Map<Long, Dimension> dimensionMap;

    private Map<Long, TemplateDim> templateDimMap;

    /**
     * Ids of the current dimension's scope members and all their ancestors. It is rebuilt on each
     * getDimMemberList call and read by removeChildMemberByMemberScope.
     */
    private Set<Long> memberScopeWithParent;

    public ReportDataIndexTreeStrategy(ReportDataSource report, FundPlanSystem system) {
        this.report = report;
        // Collectors.toMap throws IllegalStateException on a duplicate key, so system dimension
        // ids and template dimension ids must each be unique.
        this.dimensionMap = system.getDimList().stream()
                .collect(Collectors.toMap(Dimension::getId, Function.identity()));
        this.templateDimMap = report.getTemplate().getAllTemplateDim().stream()
                .collect(Collectors.toMap(TemplateDim::getDimensionId, Functions.identity()));
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {

        List<List<Dimension>> groupList = new LinkedList<>();

        ReportTemplate template = report.getTemplate();
        // Group order is fixed as page, row, then column, and each group keeps the template's
        // dimension order.
        List<List<TemplateDim>> dimensionGroupList = Arrays.asList(template.getPageDimList(),
                template.getRowDimList(),
                template.getColDimList());

        for (List<TemplateDim> dimensions : dimensionGroupList) {
            // Detail dimensions are dropped. A dimension id unknown to the system maps to null
            // here.
            List<Dimension> filteredDimList = dimensions.stream()
                    .filter(o -> o.getDimType() != DimensionType.DETAILDIM)
                    .map(o -> dimensionMap.get(o.getDimensionId()))
                    .collect(Collectors.toList());

            // The size check runs before nulls are removed. A group holding only unknown
            // dimensions is therefore still added and later becomes an empty list; for example, a
            // row group with one unknown dimension yields []. Groups left empty by the detail
            // filter are skipped.
            if (filteredDimList.size() > 0) {
                groupList.add(filteredDimList);
            }
        }

        // Reached when the page, row and column groups all came out empty.
        if (groupList.size() == 0) {
            throw new IllegalArgumentException("Main dimension not found in report, templateId = " +
                    template.getId());
        }
        // Nulls from unknown dimension ids are removed here, after the emptiness checks.
        return groupList.stream().map(o ->
                o.stream().filter(Objects::nonNull)
                        .map(DimensionInfo::new)
                        .collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {

        // Every dimension passed in must have a template dimension, or this throws.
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

        // The DimensionInfo's own member list is changed and returned, which is the list any
        // decorator then extends.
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
     * Report data trees build no summary references.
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
