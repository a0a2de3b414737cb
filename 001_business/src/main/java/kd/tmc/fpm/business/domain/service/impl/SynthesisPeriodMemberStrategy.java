/*
 * Works out which period member ids an analysis report should query for a period dimension.
 * getMemberScope gathers the children of each member of the dimension that match the report's
 * period type and report period id. It keeps only those inside the template dimension's member
 * scope, then branches on whether the report's template is a detail template. The report passed to
 * the constructor supplies the period type, the template type and whether detail report types are
 * included.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;

import org.apache.commons.collections.CollectionUtils;

public class SynthesisPeriodMemberStrategy implements IDimensionMemberStrategy {

    private AnalysisReport analysisReport;

    public SynthesisPeriodMemberStrategy(AnalysisReport analysisReport) {
        this.analysisReport = analysisReport;
    }

    @Override
    public List<?> getMemberScope(Dimension dimension, TemplateDim periodDim) {
        if (!dimension.getDimType().isPeriodDim()) {
            // A non-period dimension gets null rather than an empty list, so callers must check
            // for null.
            return null;
        }

        ReportPeriodType reportPeriodType = analysisReport.getReportPeriodType();
        PeriodType periodType = reportPeriodType.getPeriodType();
        List<PeriodMember> reportPeriodMemList = new ArrayList<>();
        List<PeriodMember> periodList = dimension.getMemberList(PeriodMember.class);
        for (PeriodMember periodMember : periodList) {
            // Matches from every member of the dimension are pooled into one list before
            // filtering.
            reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, reportPeriodType.getReportPeriodId()));
        }

        // A matched member is kept only if its id is in the template dimension's member scope.
        // Every other member is dropped here.
        List<PeriodMember> periodMemberList = reportPeriodMemList.stream()
                .filter(item -> periodDim.getMemberScope().contains(item.getId())).collect(Collectors.toList());
        if (analysisReport.getTemplate().getTemplateType().isDetail()) {
            return acquireScopeForDetail(periodMemberList);
        }
        return acquireScopeForFix(periodMemberList);
    }


    /**
     * 固定表获取期间成员策略
     * 当汇总分析来源报告都是固定表且来源报告期间都相同的时候，就是获取要查的期间本身
     * 汇总分析来源报告固定表期间和细粒度（月、日）有区别的时候，就是获取要查的期间，以及所有细粒度期间
     */
    private List<Long> acquireScopeForFix(List<PeriodMember> periodMemberList) {
        //没有明细报告，直接查询当前层级的
        if (!analysisReport.isContainDetailReportType()) {
            // Without detail report types, only the matched members' own ids are returned.
            return periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
        }
        //汇总时间是汇总期间本身，以及所有子
        List<Long> collect = periodMemberList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toList());
        // The getAllChildMember ids of each matched member come first, followed by the matched
        // members' own ids. The list is not deduplicated.
        collect.addAll(periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList()));
        return collect;
    }


    private List<Long> acquireScopeForDetail(List<PeriodMember> periodMemberList) {
        List<Long> collect = new ArrayList<>(10);
        for (PeriodMember periodMember : periodMemberList) {
            //如果是子
            if (periodMember.getChildren() != null && periodMember.getChildren().size() == 1 && periodMember.getChildren().get(0).getNumber().equals(periodMember.getNumber())
                    || CollectionUtils.isEmpty(periodMember.getChildren())) {
                collect.add(periodMember.getId());
            } else {
                //否则取所有子成员
                collect.addAll(periodMember.getAllChildMember().stream().map(DimMember::getId).collect(Collectors.toList()));
            }
        }
        // Every matched member's own id is appended after the loop. Members taken by the leaf
        // branch are therefore present once from the loop and once here.
        collect.addAll(periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList()));
        return collect;
    }
}
