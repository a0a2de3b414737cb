/*
 * Base decorator for index tree strategies: each interface method forwards to the wrapped
 * strategy, so subclasses override only what they change. A subclass may pass null as the wrapped
 * strategy, as the aggregate strategy does. Such a subclass must override every method, because
 * any forwarding method left in place would dereference null.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.List;

import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;

public abstract class AbstractTreeStrategy implements IndexTreeGenerateStrategy {

    protected IndexTreeGenerateStrategy strategy;

    public AbstractTreeStrategy(IndexTreeGenerateStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        return strategy.getDimensionGroupList();
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        return strategy.getDimMemberList(dimension);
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
