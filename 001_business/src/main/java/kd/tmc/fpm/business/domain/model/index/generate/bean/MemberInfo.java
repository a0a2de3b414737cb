/*
 * Serializable tree node for a dimension member, holding its id, name, dimension id and type,
 * period attributes, parent link and children. buildMember converts a domain DimMember subtree
 * recursively and sets each child's parent to the node being built. getAllChildMember flattens the
 * descendants in depth-first pre-order. copy gives a detached node with no parent and no children.
 * Equality and hashing use only memberId, so list operations such as removeAll match nodes by id.
 */
package kd.tmc.fpm.business.domain.model.index.generate.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;

import org.apache.commons.collections.CollectionUtils;

public class MemberInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long memberId;

    private String name;

    /**
     * Back-reference to the enclosing node. It stays null for roots and for copies.
     */
    private MemberInfo parent;

    private Long dimensionId;

    /**
     * buildMember and the converting DimensionInfo constructor do not fill this.
     * AggregateIndexTreeGenerateStrategy sets it afterwards on root members, and copy carries it
     * over.
     */
    private DimensionType dimensionType;

    private PeriodType periodType;
    private Long periodTypeId;
    private List<MemberInfo> children;

    public static MemberInfo buildMember(DimMember member) {
        return buildMember(member, null);
    }

    /**
     * Period type and period type id are copied only when the member is a PeriodMember. Children
     * always get a fresh mutable LinkedList, even for leaves, so later code can replace, add to or
     * clear it. Recursion depth equals the depth of the source subtree.
     */
    public static MemberInfo buildMember(DimMember member, MemberInfo pMemberInfo) {
        MemberInfo memberInfo = new MemberInfo();
        memberInfo.setMemberId(member.getId());
        memberInfo.setName(member.getName());
        memberInfo.setDimensionId(member.getDimensionId());
        if (member instanceof PeriodMember) {
            memberInfo.setPeriodType(((PeriodMember) member).getPeriodType());
            memberInfo.setPeriodTypeId(((PeriodMember) member).getPeriodTypeId());
        }
        if (pMemberInfo != null) {
            memberInfo.setParent(pMemberInfo);
        }
        List<MemberInfo> children = new LinkedList<>();
        memberInfo.setChildren(children);
        if (CollectionUtils.isNotEmpty(member.getChildren())) {
            for (DimMember childMember : member.getChildren()) {
                MemberInfo child = MemberInfo.buildMember(childMember, memberInfo);
                children.add(child);
            }
        }
        return memberInfo;
    }

    /**
     * The result excludes this node itself. For a node with children B (which has child C) and D,
     * the result is B, C, D. A leaf gives an empty list.
     */
    public List<MemberInfo> getAllChildMember() {
        List<MemberInfo> allMemberList = new ArrayList<>();
        this.getChildMember(this, allMemberList);
        return allMemberList;
    }

    /**
     * The member != this test compares identity, so only the starting node is skipped. A null
     * children list ends the descent.
     */
    private void getChildMember(MemberInfo member, List<MemberInfo> outMemberList) {
        if (member != this) {
            outMemberList.add(member);
        }
        if (member.getChildren() == null) {
            return;
        }
        for (MemberInfo child : member.getChildren()) {
            getChildMember(child, outMemberList);
        }
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public MemberInfo getParent() {
        return parent;
    }

    public void setParent(MemberInfo parent) {
        this.parent = parent;
    }

    public List<MemberInfo> getChildren() {
        return children;
    }

    public void setChildren(List<MemberInfo> children) {
        this.children = children;
    }

    public DimensionType getDimensionType() {
        return dimensionType;
    }

    public void setDimensionType(DimensionType dimensionType) {
        this.dimensionType = dimensionType;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    /**
     * Children is set to Collections.emptyList(), which is immutable, so adding a child to the
     * copy throws UnsupportedOperationException. Parent is left null.
     */
    public MemberInfo copy() {
        MemberInfo memberInfo = new MemberInfo();
        memberInfo.setMemberId(this.memberId);
        memberInfo.setChildren(Collections.emptyList());
        memberInfo.setPeriodType(this.periodType);
        memberInfo.setName(this.name);
        memberInfo.setPeriodTypeId(this.periodTypeId);
        memberInfo.setDimensionId(this.dimensionId);
        memberInfo.setDimensionType(this.dimensionType);
        return memberInfo;
    }

    /**
     * Two nodes with the same memberId are equal whatever their name, parent or dimension. Two
     * nodes whose memberId is null are also equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        MemberInfo that = (MemberInfo) o;

        return Objects.equals(memberId, that.memberId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(memberId);
    }

}
