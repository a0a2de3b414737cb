/*
 * Contract an index-tree builder follows: which dimensions are used and how they are grouped,
 * which members each dimension contributes, and whether summary references and summary nodes
 * apply.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.List;

import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;

/**
 * 索引树生成策略
 *
 */
public interface IndexTreeGenerateStrategy {

    List<List<DimensionInfo>> getDimensionGroupList();

    List<MemberInfo> getDimMemberList(DimensionInfo dimension);

    boolean buildSummaryReference();

    boolean isSummaryNode(MemberInfo memberInfo);
}
