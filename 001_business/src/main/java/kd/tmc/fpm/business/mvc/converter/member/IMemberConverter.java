/*
 * Contract for building one domain member from a row, or a list of root members with their
 * children linked.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

public interface IMemberConverter {

    DimMember convertToMember(DynamicObject memberPO);
    List<DimMember> convertToMemberTree(List<DynamicObject> memberPOList);
}
