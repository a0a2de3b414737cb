/*
 * Builds index tree input for an analysis report from its template and the fund plan system's main
 * dimensions. getDimensionGroupList returns one group of dimensions drawn from the template's
 * page, row and column dimensions, in that order. getDimMemberList narrows a dimension's full
 * member tree to the template's member scope, returning flat, childless copies. This strategy
 * builds no summary references, and no node counts as a summary node.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class AnalysisIndexTreeStrategy implements IndexTreeGenerateStrategy {

    private AnalysisReport analysisReport;

    private Map<Long, Dimension> dimensionMap;

    public AnalysisIndexTreeStrategy(ReportDataSource report, FundPlanSystem fundPlanSystem) {
        this.analysisReport = (AnalysisReport) report;
        // Keyed by dimension id; if two dimensions share an id, the first one is kept.
        this.dimensionMap = fundPlanSystem.getMainDimList().stream()
                .collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        ReportTemplate template = analysisReport.getTemplate();
        List<DimensionInfo> dimensionList = new ArrayList<>(2);
        List<Long> sumDimensionIds = analysisReport.getSumDimensionIds();
        // Page dimensions are included only when the report needs cleaning, and then only those
        // whose ids are in the sum dimension list. They are added first, so the group order is
        // page, row, column.
        if (analysisReport.needClean()) {
                List<TemplateDim> pageDimensionList = analysisReport.getTemplate().getPageDimList().stream()
                        .filter(templateDim -> sumDimensionIds.contains(templateDim.getDimensionId()))
                        .collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(pageDimensionList)) {
                    this.fillDimensionInfo(dimensionList, pageDimensionList);
                }
        }
        this.fillDimensionInfo(dimensionList, analysisReport.getTemplate().getRowDimList());

        this.fillDimensionInfo(dimensionList, analysisReport.getTemplate().getColDimList());

        // Template dimensions missing from the main dimensions are skipped. A template without any
        // main dimension therefore ends here with an exception instead of returning an empty
        // group.
        if (dimensionList.size() == 0) {
            throw new IllegalArgumentException("Main dimension not found in report, templateId = " + template.getId());
        }

        return Collections.singletonList(dimensionList);
    }

    /**
     * Template dimensions whose id is not in dimensionMap are skipped. Every dimension that is
     * found, period or not, is added as a full DimensionInfo built from the dimension's own member
     * tree.
     */
    private void fillDimensionInfo(List<DimensionInfo> dimensionList, List<TemplateDim> templateDimList) {
        for (TemplateDim templateDim : templateDimList) {
            Dimension dimension = dimensionMap.get(templateDim.getDimensionId());
            if (Objects.isNull(dimension)) {
                continue;
            }
            if (!templateDim.getDimType().isPeriodDim()) {
                dimensionList.add(new DimensionInfo(dimension));
                continue;
            }
            dimensionList.add(new DimensionInfo(dimension));
            if (analysisReport.isContainDetailReportType()) {
                continue;
            }

            DimensionInfo dimensionInfo = new DimensionInfo();
            dimensionInfo.setDimensionId(dimension.getId());
            dimensionInfo.setDimType(dimension.getDimType());
            dimensionInfo.setMemberList(new ArrayList<>());

            Map<Long, PeriodMember> periodMemberMap = dimension.getAllDimMemberList().stream()
                    .map(PeriodMember.class::cast)
                    .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));

            List<Long> memberScope = templateDim.getMemberScope();
            for (Long periodMemberId : memberScope) {
                PeriodMember periodMember = periodMemberMap.get(periodMemberId);
                if (Objects.isNull(periodMember)) {
                    continue;
                }
                MemberInfo memberInfo = new MemberInfo();
                memberInfo.setMemberId(periodMemberId);
                memberInfo.setDimensionId(dimension.getId());
                memberInfo.setChildren(Collections.emptyList());
                memberInfo.setName(periodMember.getName());
                memberInfo.setPeriodType(periodMember.getPeriodType());
                memberInfo.setPeriodTypeId(periodMember.getPeriodTypeId());
                dimensionInfo.getMemberList().add(memberInfo);
            }

        }
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {

        ReportTemplate template = analysisReport.getTemplate();

        DimensionType dimType = dimension.getDimType();

        // The template dimension is matched by dimension type, not by id, and the first match is
        // taken. If no template dimension has that type, get() throws NoSuchElementException.
        TemplateDim templateDim = template.getAllTemplateDim()
                .stream()
                .filter(td -> td.getDimType() == dimType)
                .findFirst()
                .get();

        // Using a set makes each per-member scope test a constant-time lookup.
        Set<Long> memberScope = new HashSet<>(templateDim.getMemberScope());

        // The whole tree is flattened first, so in-scope members at any depth are kept. copy drops
        // parent and children, so the result is a flat list. A member whose parent is out of scope
        // still appears.
        return dimension.getAllDimMemberList()
                .stream()
                .filter(memberInfo -> memberScope.contains(memberInfo.getMemberId()))
                .map(MemberInfo::copy)
                .collect(Collectors.toList());
    }

    @Override
    public boolean buildSummaryReference() {
        return false;
    }

    @Override
    public boolean isSummaryNode(MemberInfo memberInfo) {
        return false;
    }
}
