/*
 * Base node of a dimension member tree, holding identity fields plus parent and child links, with
 * subclasses adding dimension-specific data. getAllChildMember walks the children links downward
 * depth first, while getAllParentMember follows parent objects up to the root. copy() builds a
 * detached single node through the overridable create() factory. Callers set the tree links
 * through setParent, setChildren and setParentId, and nothing here keeps parent, parentId and
 * children consistent with each other.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.MemberType;

/**
 * @description: 维度成员对象
 */
public class DimMember implements Serializable {
    /**
     * 成员ID
     */
    private Long id;
    /**
     * 成员名称
     */
    private String name;
    /**
     * 成员编码
     */
    private String number;
    /**
     * 成员长编码
     */
    private String longNumber;
    /**
     * 成员类型
     */
    private MemberType memberType;

    /**
     * 获取后代集合
     * @return
     */
    public List<DimMember> getAllChildMember(){
        // Collects every descendant in pre-order (a node before its children, siblings in list
        // order) and leaves this member out; e.g. for A with children B (which has child C) and D,
        // the result is [B, C, D].
        List<DimMember> allMemberList = new ArrayList<>();
        getChildMember(this, allMemberList);
        return allMemberList;
    }

    private void getChildMember(DimMember member, List<DimMember> outMemberList){
        // The start node is passed in only so that its subtree gets walked, and the identity check
        // keeps it out of the result.
        if(member != this){
            outMemberList.add(member);
        }
        // A member flagged as leaf stops the descent even if its children list is not empty, and a
        // null list, which setChildren allows, is treated the same as no children.
        if(member.isLeaf || member.getChildren() == null){
            return;
        }else{
            for(DimMember child : member.getChildren()){
                getChildMember(child, outMemberList);
            }
        }
    }

    /**
     * 获取祖先集合
     * @return
     */
    public List<DimMember> getAllParentMember() {
        // Returns ancestors nearest first and ending at the root: for C under B under A,
        // C.getAllParentMember() gives [B, A], and a root gives an empty list. It follows parent
        // objects, not parentId, and relies on parent links never looping back.
        List<DimMember> result = new ArrayList<>(16);
        getParentMember(this, result);
        return result;
    }

    private void getParentMember(DimMember member, List<DimMember> outMemberList) {
        DimMember parent = member.getParent();
        if (parent == null) {
            return;
        } else {
            outMemberList.add(parent);
            getParentMember(parent, outMemberList);
        }
    }

    /**
     * 子节点
     */
    private List<DimMember> children = new ArrayList<>();

    /**
     * 父节点对象
     */
    private DimMember parent;

    /**
     * 父节点id
     */
    private Long parentId;

    /**
     * 当前节点在树形结构中的层级
     */
    private int level;

    /**
     * 是否叶子节点
     */
    private boolean isLeaf;

    /**
     * 启用状态
     */
    private boolean enable;

    /**
     * 成员来源ID(源系统的成员ID)
     */
    private Long sourceId;
    /**
     * 所属维度
     */
    private Long dimensionId;
    /**
     * 元数据引用唯一标识
     */
    private String shrekKey;
    /**
     * 汇总类型
     */
    private String sumType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public MemberType getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberType memberType) {
        this.memberType = memberType;
    }

    public List<DimMember> getChildren() {
        return children;
    }

    public void setChildren(List<DimMember> children) {
        this.children = children;
    }

    public DimMember getParent() {
        return parent;
    }

    public void setParent(DimMember parent) {
        this.parent = parent;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getShrekKey() {
        return shrekKey;
    }

    public void setShrekKey(String shrekKey) {
        this.shrekKey = shrekKey;
    }

    public String getSumType() {
        return sumType;
    }

    public void setSumType(String sumType) {
        this.sumType = sumType;
    }

    @Override
    public String toString() {
        // Leaves out the parent and children links, so printing a member never walks into the rest
        // of the tree.
        return "DimMember{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", longNumber='" + longNumber + '\'' +
                ", memberType=" + memberType +
                ", parentId=" + parentId +
                ", level=" + level +
                ", isLeaf=" + isLeaf +
                ", enable=" + enable +
                ", sourceId=" + sourceId +
                '}';
    }

    /**
     * Shallow one-node copy: the new member shares the same parent object and keeps parentId,
     * level and the leaf flag, but gets its own empty children list. It is therefore not listed
     * among the parent's children and has no descendants until children are set.
     */
    public DimMember copy(){
        DimMember dimMember = create();
        dimMember.setEnable(this.enable);
        dimMember.setId(this.id);
        dimMember.setNumber(this.number);
        dimMember.setName(this.name);
        dimMember.setLongNumber(this.longNumber);
        dimMember.setSourceId(this.sourceId);
        dimMember.setDimensionId(this.dimensionId);
        dimMember.setChildren(new ArrayList<>(1));
        dimMember.setShrekKey(this.shrekKey);
        dimMember.setSumType(this.sumType);
        dimMember.setMemberType(memberType);
        dimMember.setParentId(this.parentId);
        dimMember.setParent(this.parent);
        dimMember.setLevel(this.level);
        dimMember.setLeaf(this.isLeaf);
        return dimMember;
    }

    /**
     * Factory for copy(). Subclasses override it so that copy() yields their own type, and a
     * subclass without an override gets a plain DimMember back.
     */
    protected DimMember create(){
        return new DimMember();
    }
}
