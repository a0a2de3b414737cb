/*
 * Supplies the member scope of the subjects dimension for multi-dimension analysis and returns
 * null for any other dimension type. When no subjects are chosen on the template dimension, it
 * offers every subject that passes the report's flow filter. Otherwise it keeps the chosen ids but
 * drops any that are descendants of a chosen non-balance subject.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;
import kd.tmc.fpm.business.helper.AnalysisInfoHelper;

public class MultiAnalysisSubjectMemberStrategy implements IDimensionMemberStrategy {

    private AnalysisReport analysisReport;

    public MultiAnalysisSubjectMemberStrategy(AnalysisReport analysisReport) {
        this.analysisReport = analysisReport;

    }

    @Override
    public List<?> getMemberScope(Dimension dimension, TemplateDim templateDim) {
        if (!dimension.getDimType().isSubjectDim()) {
            return null;
        }
        // The scope is copied into a new list so that removeAll below does not change the
        // template's scope. The scope itself must be non-null, because the ArrayList constructor
        // throws on null.
        List<Long> memberScope = new ArrayList<>(templateDim.getMemberScope());
        if (EmptyUtil.isEmpty(memberScope)) {
            List<AccountMember> tAccountMemberList = dimension.getAllDimMemberList()
                    .stream().map(AccountMember.class::cast)
                    .collect(Collectors.toList());

            Predicate<AccountMember> subjectFilterByFlow = AnalysisInfoHelper.getSubjectFilterByFlow(analysisReport.getFlow());
            return tAccountMemberList.stream()
                    .filter(subjectFilterByFlow::test)
                    .map(DimMember::getId)
                    .collect(Collectors.toList());
        }
        // Example: with scope [A, A1, B], where A1 is a child of A and A is not a balance subject,
        // the result is [A, B]; if A were a balance subject, A1 would stay. Members whose child
        // list is null are skipped.
        Set<Long> allChildIds = dimension.getAllDimMemberList()
                .stream()
                .map(AccountMember.class::cast)
                .filter(accountMember -> accountMember.getFlowType() != FlowType.BALANCE)
                .filter(dimMember -> memberScope.contains(dimMember.getId()))
                .map(DimMember::getAllChildMember)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(DimMember::getId).collect(Collectors.toSet());
        memberScope.removeAll(allChildIds);
        return memberScope;

    }
}
