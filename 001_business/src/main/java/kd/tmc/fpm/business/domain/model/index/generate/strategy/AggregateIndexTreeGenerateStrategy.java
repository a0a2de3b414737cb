/*
 * Root strategy that treats all the given dimensions as a single group. It returns each
 * dimension's root members after tagging them with the dimension's type. It marks org, period and
 * subject members as summary nodes.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.LinkedList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;

public class AggregateIndexTreeGenerateStrategy extends AbstractTreeStrategy {

    private List<DimensionInfo> dimensionInfos;

    public AggregateIndexTreeGenerateStrategy(List<DimensionInfo> dimensionInfos) {
        // No delegate is passed, so every inherited forwarding method is overridden here.
        super(null);
        this.dimensionInfos = dimensionInfos;
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        List<List<DimensionInfo>> groupList = new LinkedList<>();
        groupList.add(dimensionInfos);
        return groupList;
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        // Only the roots are tagged, and descendants keep whatever dimensionType they already had.
        // The list returned is the dimension's own list, not a copy.
        List<MemberInfo> memberList = dimension.getMemberList();
        memberList.forEach(item -> item.setDimensionType(dimension.getDimType()));
        return memberList;
    }

    @Override
    public boolean buildSummaryReference() {
        return true;
    }

    @Override
    public boolean isSummaryNode(MemberInfo memberInfo) {
        DimensionType dimensionType = memberInfo.getDimensionType();
        return DimensionType.ORG == dimensionType
                || DimensionType.PERIOD == dimensionType
                || DimensionType.SUBJECTS == dimensionType;
    }


}
