/*
 * Works out the member scope of an organisation dimension from a list of searched org ids. It
 * keeps the dimension members whose id is in that list and adds every member each of them returns
 * from getAllChildMember. It then returns the distinct ids, and stores them on the template
 * dimension too when fillBack is set.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;

public class AnalysisOrgMemberStrategy implements IDimensionMemberStrategy {
    private List<Long> searchOrgList;
    /**
     * When true, getMemberScope also writes its result into the TemplateDim it was given, so that
     * template dimension then carries the narrowed scope.
     */
    private boolean fillBack;

    public AnalysisOrgMemberStrategy(List<Long> searchOrgList) {
        this(searchOrgList, false);
    }

    public AnalysisOrgMemberStrategy(List<Long> searchOrgList, boolean fillBack) {
        this.searchOrgList = searchOrgList;
        this.fillBack = fillBack;
    }

    @Override
    public List<?> getMemberScope(Dimension dimension, TemplateDim templateDim) {
        // A dimension that is not an org dimension gets null, while an empty search list gets an
        // empty list, so callers can tell the two apart.
        if (!dimension.getDimType().isOrgDim()) {
            return null;
        }

        if (EmptyUtil.isEmpty(searchOrgList)) {
            return Collections.emptyList();
        }

        List<DimMember> orgMemberList = dimension.getAllDimMemberList();
        List<DimMember> orgMemList = orgMemberList.stream().filter(item -> searchOrgList.contains(item.getId())).collect(Collectors.toList());
        // Example: searching org 10 whose descendants are 11 and 12 gives [10, 11, 12]; if 11 was
        // searched as well it appears twice at this point.
        List<DimMember> allChildMemberList = orgMemList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).collect(Collectors.toList());
        orgMemList.addAll(allChildMemberList);

        // distinct drops repeats that arise when one searched org is a descendant of another, and
        // keeps first-seen order.
        List<Long> memberScope = orgMemList.stream().map(DimMember::getId).distinct().collect(Collectors.toList());
        if (fillBack) {
            templateDim.setMemberScope(memberScope);
        }
        return memberScope;
    }
}
