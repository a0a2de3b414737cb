/*
 * Describes one node of a dimension's member tree: its key, its dimension and cube keys, how it
 * rolls up into its parent, an optional formula map and its children. getAllMemberList flattens
 * the subtree recursively, and ShrekDimension builds its full member list from these results.
 */
package kd.tmc.fpm.olap.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 多维(Shrek)维度成员
 */
public class ShrekMember {
    /**
     * 成员编码(多维key)
     */
    private String number;
    /**
     * 所属维度编码
     */
    private String dimNumber;
    /**
     * 所属模型编码
     */
    private String cubeNumber;
    /**
     * 是否由叶子成员汇总计算
     */
    private boolean needLeafCalc;
    /**
     * 向上级汇总的方式：PLUS 加、SUBTRACT 减、空为不参与汇总
     */
    private String aggType;
    /**
     * 下级成员
     */
    private List<ShrekMember> children;
    /**
     * 公式：运算成员编码 -> 汇总方式
     */
    private Map<String, String> formulaMap;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public boolean isNeedLeafCalc() {
        return needLeafCalc;
    }

    public void setNeedLeafCalc(boolean needLeafCalc) {
        this.needLeafCalc = needLeafCalc;
    }

    public String getAggType() {
        return aggType;
    }

    public void setAggType(String aggType) {
        this.aggType = aggType;
    }

    public List<ShrekMember> getChildren() {
        return children;
    }

    public void setChildren(List<ShrekMember> children) {
        this.children = children;
    }

    public Map<String, String> getFormulaMap() {
        return formulaMap;
    }

    public void setFormulaMap(Map<String, String> formulaMap) {
        this.formulaMap = formulaMap;
    }

    /**
     * 当前成员及其所有下级成员
     */
    public List<ShrekMember> getAllMemberList() {
        // Pre-order: this member comes first, then each child's whole subtree in child order. For
        // example, root R with children A (which has child A1) and B gives [R, A, A1, B]. A null
        // children list ends the recursion, so a leaf returns a list holding only itself.
        List<ShrekMember> allMemberList = new ArrayList<>();
        allMemberList.add(this);
        if (children != null) {
            for (ShrekMember child : children) {
                allMemberList.addAll(child.getAllMemberList());
            }
        }
        return allMemberList;
    }

    @Override
    public String toString() {
        // Gives only the number, so ShrekDimension.toString prints a dimension as its number, then
        // "=", then its top-level member numbers in brackets, e.g. "ORG=[A, B]".
        return number;
    }
}
