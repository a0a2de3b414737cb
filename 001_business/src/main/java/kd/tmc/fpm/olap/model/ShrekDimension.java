/*
 * Holds one dimension's key, the key of its cube, and a forest of top-level members, and can
 * flatten that forest into one depth-first list. The data query reads only the top-level members'
 * numbers as filter values.
 */
package kd.tmc.fpm.olap.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 多维(Shrek)维度
 */
public class ShrekDimension {
    /**
     * 维度编码(多维key)
     */
    private String number;
    /**
     * 所属模型编码
     */
    private String cubeNumber;
    /**
     * 顶层成员(含下级)
     */
    private List<ShrekMember> dimMembers;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public List<ShrekMember> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(List<ShrekMember> dimMembers) {
        this.dimMembers = dimMembers;
    }

    /**
     * 所有成员：每个顶层成员后跟其全部下级
     */
    public List<ShrekMember> getAllDimMemberList() {
        // A new list is built on each call, so a caller may change it without touching dimMembers.
        // A null member list gives an empty list, not null.
        List<ShrekMember> allDimMemberList = new ArrayList<>();
        if (dimMembers == null) {
            return allDimMemberList;
        }
        for (ShrekMember dimMember : dimMembers) {
            allDimMemberList.addAll(dimMember.getAllMemberList());
        }
        return allDimMemberList;
    }

    @Override
    public String toString() {
        return number + "=" + dimMembers;
    }
}
