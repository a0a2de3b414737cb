/*
 * Holds one dimension's id, type and a tree of MemberInfo roots converted from a domain Dimension,
 * and flattens that tree on request. The converting constructor builds each root through
 * MemberInfo.buildMember, which copies children recursively and links each child to its parent.
 * getAllDimMemberList then walks the roots in order, emitting each root followed by its
 * descendants depth-first.
 */
package kd.tmc.fpm.business.domain.model.index.generate.bean;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

public class DimensionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 维度id
     */
    private Long dimensionId;

    /**
     * 维度类型
     */
    private DimensionType dimType;

    /**
     * 维度成员信息
     */
    private List<MemberInfo> memberList;

    public DimensionInfo() {

    }

    /**
     * Roots get a null parent. A dimension whose member list is null yields an empty memberList,
     * not a null one.
     */
    public DimensionInfo(Dimension dimension) {
        this.dimensionId = dimension.getId();
        this.dimType = dimension.getDimType();
        this.memberList = new LinkedList<>();
        if (dimension.getMemberList() != null) {
            for (DimMember member : dimension.getMemberList()) {
                MemberInfo memberInfo = MemberInfo.buildMember(member, null);
                memberList.add(memberInfo);
            }
        }
    }

    /**
     * The result is a new list, so adding to it leaves memberList unchanged. With roots A (child
     * A1) and B, it returns A, A1, B.
     */
    public List<MemberInfo> getAllDimMemberList() {
        List<MemberInfo> allDimMemberList = new LinkedList<>();
        if (EmptyUtil.isEmpty(memberList)) {
            return allDimMemberList;
        }
        for (MemberInfo dimMember : memberList) {
            allDimMemberList.add(dimMember);
            allDimMemberList.addAll(dimMember.getAllChildMember());
        }
        return allDimMemberList;
    }


    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public DimensionType getDimType() {
        return dimType;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }

    public List<MemberInfo> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<MemberInfo> memberList) {
        this.memberList = memberList;
    }
}
