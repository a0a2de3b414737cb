/*
 * Builds an index tree for internal offset budgets from the fund plan system alone, with no
 * template or member scope involved. All currency, period and subject dimensions form one group,
 * kept in the system's dimension order. Each dimension contributes its member list unchanged. No
 * wrapped strategy is used, and summary references and summary nodes are always off.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;

/**
 * 内部对冲预算策略
 *
 */
public class InternalOffsetIndexTreeStrategy extends AbstractTreeStrategy {

    private FundPlanSystem fundPlanSystem;

    public InternalOffsetIndexTreeStrategy(FundPlanSystem fundPlanSystem) {
        // Passes null as the wrapped strategy, and no method here delegates to it.
        super(null);
        this.fundPlanSystem = fundPlanSystem;
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        List<List<Dimension>> groupList = new LinkedList<>();
        // 币别、期间、科目
        List<Dimension> dimList = fundPlanSystem.getDimList().stream().filter(o ->
                o.getDimType() == DimensionType.CURRENCY ||
                o.getDimType() == DimensionType.PERIOD ||
                o.getDimType() == DimensionType.SUBJECTS)
                .collect(Collectors.toList());
        // The group is added even if no dimension matched. The result therefore always holds
        // exactly one group, possibly empty, and no exception is raised, unlike the report
        // strategies.
        groupList.add(dimList);
        List<List<DimensionInfo>> diminfos = groupList.stream()
                .map(o -> o.stream().map(DimensionInfo::new)
                        .collect(Collectors.toList())).collect(Collectors.toList());
        return diminfos;
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        // No scope filtering is applied; the DimensionInfo's own list is returned.
        return dimension.getMemberList();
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
