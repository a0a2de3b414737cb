/*
 * Decorator that takes the wrapped strategy's member trees and, for the period dimension, extends
 * each leaf period downward with its descendants from the system's period dimension. Branches that
 * never reach the detail period type are pruned. The report period type decides both the detail
 * period type at which extension stops and which members count as summary nodes. Trees for other
 * dimensions pass through unchanged.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;

import org.apache.commons.collections.CollectionUtils;

public class DetailPeriodStrategy extends AbstractTreeStrategy {

    private FundPlanSystem system;

    private ReportPeriodType periodType;

    private PeriodType detailPeriodType;

    public DetailPeriodStrategy(ReportDataSource reportDataSource,
                                FundPlanSystem system,
                                IndexTreeGenerateStrategy strategy) {
        super(strategy);
        this.system = system;
        this.periodType = reportDataSource.getReportPeriodType();
        // Set once at construction. getDimMemberList and clip stop extending at members of this
        // type whose period type id equals the report period id.
        this.detailPeriodType = this.periodType.getDetailPeriodType();
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        return strategy.getDimensionGroupList();
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        List<MemberInfo> memberList = strategy.getDimMemberList(dimension);
        if (dimension.getDimType() == DimensionType.PERIOD) {
            Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
            // Collectors.toMap without a merge function throws IllegalStateException if an id
            // repeats. Any member that is not a PeriodMember fails the cast.
            Map<Long, PeriodMember> periodMemberMap = periodDim.getAllDimMemberList()
                    .stream().map(o -> (PeriodMember) o)
                    .collect(Collectors.toMap(DimMember::getId, Function.identity()));
            List<MemberInfo> leafMemList = new LinkedList<>();
            // Leaves are collected per root. A root with descendants contributes only its
            // childless descendants, and a childless root contributes itself. Example: root Year
            // with children Q1 (a leaf) and Q2 (with children M4 and M5) yields Q1, M4, M5.
            for (MemberInfo memberInfo : memberList) {
                List<MemberInfo> curLeafMemList = memberInfo.getAllChildMember()
                        .stream().filter(o -> CollectionUtils.isEmpty(o.getChildren())).collect(Collectors.toList());
                if (curLeafMemList.size() > 0) {
                    leafMemList.addAll(curLeafMemList);
                } else {
                    leafMemList.add(memberInfo);
                }
            }
            for (MemberInfo leafMember : leafMemList) {
                // A leaf that is already at the detail period type and carries the report period
                // id is final and is not expanded.
                if (leafMember.getPeriodType() == this.detailPeriodType &&
                        this.periodType.getReportPeriodId().equals(leafMember.getPeriodTypeId())) {
                    continue;
                }
                PeriodMember dimMember = periodMemberMap.get(leafMember.getMemberId());
                List<DimMember> periodChildren = dimMember.getChildren();
                // buildMember copies the whole subtree below each child and sets leafMember as its
                // parent. clip then prunes each copied subtree in place.
                List<MemberInfo> childInfoList = periodChildren.stream()
                        .map(o -> MemberInfo.buildMember(o, leafMember))
                        .collect(Collectors.toList());
                List<MemberInfo> waitRemoveList = new LinkedList<>();
                for (MemberInfo child : childInfoList) {
                    if (this.clip(child)) {
                        waitRemoveList.add(child);
                    } else {
                        child.setParent(leafMember);
                    }
                }
                // removeAll matches by memberId through MemberInfo.equals. The leaf's previous
                // children list is replaced by the pruned list.
                childInfoList.removeAll(waitRemoveList);
                leafMember.setChildren(childInfoList);
            }
        }
        return memberList;
    }

    @Override
    public boolean buildSummaryReference() {
        return true;
    }

    /**
     * For month-week reports, both month-week and year-week members are summary nodes. Otherwise
     * only members of the report's own period type are.
     */
    @Override
    public boolean isSummaryNode(MemberInfo memberInfo) {
        if (this.periodType.getPeriodType() == PeriodType.MONTH_WEEK) {
            return memberInfo.getPeriodType() == PeriodType.MONTH_WEEK ||
                    memberInfo.getPeriodType() == PeriodType.YEAR_WEEK;
        }
        return memberInfo.getPeriodType() == this.periodType.getPeriodType();
    }

    /**
     * 裁剪期间成员树
     *
     * @param memberInfo 期间成员
     * @return 该成员是否应被移除
     */
    private boolean clip(MemberInfo memberInfo) {
        // A member at the detail type with the report period id is kept and made a leaf: its
        // children are detached and cleared. Any other member is removed only if every one of its
        // children is removed, so a childless member returns true and is removed. Example: a
        // quarter whose months are all at the detail type is kept with those months as leaves,
        // while a branch with no matching member anywhere is removed whole.
        if (memberInfo.getPeriodType() == this.detailPeriodType &&
                this.periodType.getReportPeriodId().equals(memberInfo.getPeriodTypeId())) {
            for (MemberInfo child : memberInfo.getChildren()) {
                child.setParent(null);
            }
            memberInfo.getChildren().clear();
            return false;
        }
        List<MemberInfo> waitRemoveList = new LinkedList<>();
        boolean clipFlag = true;
        for (MemberInfo child : memberInfo.getChildren()) {
            if (this.clip(child)) {
                waitRemoveList.add(child);
            } else {
                clipFlag = false;
            }
        }
        memberInfo.getChildren().removeAll(waitRemoveList);
        return clipFlag;
    }

}
