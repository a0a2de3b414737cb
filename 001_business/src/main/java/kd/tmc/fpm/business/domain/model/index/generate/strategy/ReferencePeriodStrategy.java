/*
 * Decorates another strategy to add a report's reference period to the index tree of a data-entry
 * report. The wrapped strategy supplies groups, summary settings and the base member list. For the
 * period dimension, the reference period member is appended. For the metric dimension, the
 * reference positions configured on matching template report types are appended. The returned list
 * is the wrapped strategy's own list, extended in place.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;

/**
 * 数据填报里的参考期间
 *
 */
public class ReferencePeriodStrategy extends AbstractTreeStrategy {

    private List<DimMember> referenceMemberList;

    private Report report;

    public ReferencePeriodStrategy(Report report, IndexTreeGenerateStrategy strategy) {
        super(strategy);
        PeriodMember referencePeriodMember = report.getReferencePeriodMember();
        // Holds zero or one member, so the period branch below adds nothing when the report has no
        // reference period.
        this.referenceMemberList = Objects.isNull(referencePeriodMember) ? Collections.emptyList() : Collections.singletonList(referencePeriodMember);
        this.report = report;
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        return strategy.getDimensionGroupList();
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        // Later additions go straight into this list, so the wrapped strategy's result must be
        // mutable.
        List<MemberInfo> memberList = strategy.getDimMemberList(dimension);

        if (dimension.getDimType() == DimensionType.PERIOD) {
            List<MemberInfo> referMemberInfoList = referenceMemberList.stream().map(MemberInfo::buildMember).collect(Collectors.toList());
            // Appended without checking whether the member is already present.
            memberList.addAll(referMemberInfoList);
        }
        if (dimension.getDimType() == DimensionType.METRIC) {
            PeriodMember referencePeriodMember = report.getReferencePeriodMember();
            // Without a reference period there are no reference positions to add.
            if (EmptyUtil.isEmpty(referencePeriodMember)) {
                return memberList;
            }
            Long periodTypeId = referencePeriodMember.getPeriodTypeId();
            ReportTemplate template = report.getTemplate();
            List<TemplateReportType> reportTypeList = template.getReportTypeList();
            // Picks template report types whose reference report type id equals the reference
            // period's period type id. For example, period type 5 matches only report types whose
            // reference type is 5. Their non-null reference position lists are then flattened into
            // members.
            List<MemberInfo> memberInfoList = reportTypeList.stream()
                    .filter(rt -> Objects.equals(periodTypeId, rt.getReferenceReportTypeId()))
                    .map(TemplateReportType::getReferencePosList)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .map(MemberInfo::buildMember)
                    .collect(Collectors.toList());
            // Positions already in the list, by MemberInfo.equals, are skipped. The check is
            // against the list as it stood before this addAll.
            memberList.addAll(memberInfoList.stream().filter(memberInfo -> !memberList.contains(memberInfo)).collect(Collectors.toList()));
        }

        return memberList;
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
