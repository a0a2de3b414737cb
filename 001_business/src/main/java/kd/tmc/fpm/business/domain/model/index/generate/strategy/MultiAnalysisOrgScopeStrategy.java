/*
 * Decorates another strategy to limit organisation dimensions to the org member scope of a multi
 * analysis report's template. Groups, summary settings and non-org dimensions pass straight
 * through to the wrapped strategy. Org dimensions are filtered here instead, and the wrapped
 * strategy is bypassed unless the scope is empty.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * @Description 多对多分析报告-组织维度
 */
public class MultiAnalysisOrgScopeStrategy extends AbstractTreeStrategy {

    private AnalysisReport analysisReport;

    public MultiAnalysisOrgScopeStrategy(IndexTreeGenerateStrategy strategy, AnalysisReport analysisReport) {
        super(strategy);
        this.analysisReport = analysisReport;
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        return strategy.getDimensionGroupList();
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        if (!dimension.getDimType().isOrgDim()) {
            return strategy.getDimMemberList(dimension);
        }
        // The org members come from the DimensionInfo itself, not from the wrapped strategy.
        List<MemberInfo> memberList = dimension.getMemberList();
        ReportTemplate template = analysisReport.getTemplate();
        // Uses the first org template dimension. get() throws NoSuchElementException if the
        // template has none.
        TemplateDim orgDim = template.getAllTemplateDim().stream().filter(templateDim -> templateDim.getDimType().isOrgDim()).findFirst().get();
        List<Long> memberScope = orgDim.getMemberScope();
        // An empty scope means no restriction, so the wrapped strategy decides.
        if (EmptyUtil.isEmpty(memberScope)) {
            return strategy.getDimMemberList(dimension);
        }
        // Keeps top-level members whose id is in scope.
        List<MemberInfo> memberInfoList = memberList.stream().filter(memberInfo -> memberScope.contains(memberInfo.getMemberId())).collect(Collectors.toList());
        // Adds all descendants of the kept members. They are collected into a separate list before
        // addAll, so the list is not modified while it is streamed.
        memberInfoList.addAll(memberInfoList.stream().map(MemberInfo::getAllChildMember).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toList()));
        // Each member is copied before distinct() drops repeats as judged by MemberInfo.equals.
        // For example, a descendant that is also itself in scope would otherwise appear twice.
        return memberInfoList.stream().map(MemberInfo::copy).distinct().collect(Collectors.toList());
    }

    @Override
    public boolean buildSummaryReference() {
        return strategy.buildSummaryReference();
    }

    @Override
    public boolean isSummaryNode(MemberInfo memberInfo) {
        return strategy.isSummaryNode(memberInfo);
    }
}
