/*
 * Widens the subject filter of a match so that report data kept on nearby subjects can be found.
 * It adds the matched subject, then either its parent alone or its siblings together with the
 * parent. If the subject is already in the filter list, nothing is added.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.mvc.service.match.strategy.IMatchMemberStrategy;

public class SubjectMatchMemberStrategy implements IMatchMemberStrategy {
    @Override
    public void process(MatchInfo matchInfo, DimValueListInfo dimValueListInfo) {
        Dimension subjectDim = matchInfo.getDimensionByType(DimensionType.SUBJECTS);
        // The subject is already in the filter, so its parent and siblings are assumed to be
        // present as well.
        if (dimValueListInfo.contains(subjectDim.getId(), matchInfo.getSubjectId())) {
            return;
        }
        Map<Long, DimMember> dimMemberMap = subjectDim.getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        DimMember dimMember = dimMemberMap.get(matchInfo.getSubjectId());
        dimValueListInfo.addDimensionValue(subjectDim, matchInfo.getSubjectId());
        DimMember parent = dimMember.getParent();
        if (Objects.isNull(parent)) {
            return;
        }
        List<DimMember> children = parent.getChildren();
        // A parent with only this one child has no siblings to add, so only the parent itself
        // is added.
        if (children.size() == 1) {
            dimValueListInfo.addDimensionValue(subjectDim, parent.getId());
            return;
        }
        // The subject was already added on its own line above, so it is filtered out here.
        // Example: parent P has children A, B and C, and the subject is B; then B is added first,
        // followed by the list [A, C, P].
        List<Object> brotherIds = children.stream().map(DimMember::getId)
                .filter(subjectId -> !Objects.equals(subjectId, matchInfo.getSubjectId())).collect(Collectors.toList());
        brotherIds.add(parent.getId());
        dimValueListInfo.addDimensionListValue(subjectDim, brotherIds);
    }

}
