/*
 * Converts platform DynamicObject rows into DimMember objects and links them into parent–child
 * trees. convertToMember gets a blank member of the subclass's type from createMember and copies
 * the fields that all member types share. Subclasses override convertToMember by calling super
 * first and then casting the result, so the cast holds only because their createMember returns
 * that type. convertToMemberTree converts every row, keeps the level-1 members as roots, and
 * attaches children by matching parent ids.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

public abstract class AbstractMemberConverter implements IMemberConverter {

    @Override
    public DimMember convertToMember(DynamicObject memberPO) {
        DimMember member = createMember();
        member.setId(memberPO.getLong("id"));

        //parent
        DynamicObject parentMember = memberPO.getDynamicObject("parent");
        // A row without a parent leaves parentId unset, and generateMemTree then never matches it
        // as a child.
        if (parentMember != null) {
            member.setParentId(parentMember.getLong("id"));
        }

        member.setName(memberPO.getString("name"));
        member.setNumber(memberPO.getString("number"));
        member.setLongNumber(memberPO.getString("longnumber"));
        // The member type is fixed to DIM_MEMBER here, whatever subclass createMember returned.
        member.setMemberType(MemberType.DIM_MEMBER);
        member.setEnable(memberPO.getBoolean("enable"));
        member.setLevel(memberPO.getInt("level"));
        member.setLeaf(memberPO.getBoolean("isleaf"));
        member.setSourceId(memberPO.getLong("sourceid"));
        member.setDimensionId(memberPO.getLong("dimension.id"));
        member.setShrekKey(memberPO.getString("shrekdatakey"));
        member.setSumType(memberPO.getString("sumtype"));
        return member;
    }

    @Override
    public List<DimMember> convertToMemberTree(List<DynamicObject> memberPOList) {
        List<DimMember> memberList = new ArrayList<>(memberPOList.size());
        for (DynamicObject memberPO : memberPOList) {
            DimMember memberInfo = convertToMember(memberPO);
            memberList.add(memberInfo);
        }
        //生成树
        List<DimMember> firstLevelMemberList = memberList.stream().filter(o -> o.getLevel() == 1).collect(Collectors.toList());
        for (DimMember firstLevelMem : firstLevelMemberList) {
            generateMemTree(firstLevelMem, memberList);
        }
        return firstLevelMemberList;
    }

    /**
     * Scans the whole list once for each non-leaf member it visits, so children are added in list
     * order. A member flagged as a leaf gets no children even if other rows name it as their
     * parent.
     */
    private void generateMemTree(DimMember parent, List<DimMember> memList) {
        if (parent.isLeaf()) {
            return;
        }
        Long parentId = parent.getId();
        for (DimMember member : memList) {
            // A member whose parentId is null fails this equals, so roots are never attached under
            // another member.
            if (parentId.equals(member.getParentId())) {
                member.setParent(parent);
                parent.getChildren().add(member);
                if (!member.isLeaf()) {
                    generateMemTree(member, memList);
                }
            }
        }
    }
    
    /**
     * 由子类实现，主要适配member的动态属性
     * @return
     */
    protected abstract DimMember createMember();
}
