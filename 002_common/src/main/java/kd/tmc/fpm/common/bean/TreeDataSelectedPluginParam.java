/*
 * Carries the settings for a dialog that picks data from a left tree into a right tree: entity
 * names, key lists used as filters, a filter text for the left tree, and field-name settings for
 * each side. It is serializable, so it can be passed between pages whole. The two tree settings
 * objects, originalDataRemoveFlag and treeDataSelectedType start with defaults. The key lists, the
 * filter text, the title, the entity names and leftCascadeType start as null until set.
 */
package kd.tmc.fpm.common.bean;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.common.enums.TreeDataSelectedCascadeType;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;

public class TreeDataSelectedPluginParam implements Serializable {

    /**
     * Fixed so that serialized forms stay readable while the fields remain compatible.
     */
    private static final long serialVersionUID = 1L;

    /**标题*/
    private String title;
    /**左侧树形实体名称 */
    private String leftTreeEntityName;
    /**右侧树形实体名称 */
    private String rightTreeEntityName;
    /**树形实体过滤条件1：左侧树形实体过滤启用的ID 主键*/
    private List<Object> leftEnablePkList;
    /**树形实体过滤条件2：右侧树形已选则的ID 主键*/
    private List<Object> rightPkList;
    /**树形实体过滤条件3：原始数据的ID 主键 */
    private List<Object> rightSourcePkList;
    /**左侧树形动态过滤条件 */
    private String leftTreeQFilterStr;
    /**左侧树形配置的属性*/
    private TreeDataSelectedTreeProp leftTreeProp = new TreeDataSelectedTreeProp();
    /**右侧树形配置的属性*/
    private TreeDataSelectedTreeProp rightTreeProp = new TreeDataSelectedTreeProp();
    /**原始数据是否需要单独的移除 ，默认移除原始的数据*/
    private Boolean originalDataRemoveFlag = Boolean.TRUE;
    /**树形数据类型*/
    private TreeDataSelectedType treeDataSelectedType = TreeDataSelectedType.DEFAULT;
    /**左侧树形数据的级联选中方式*/
    private TreeDataSelectedCascadeType leftCascadeType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLeftTreeEntityName() {
        return leftTreeEntityName;
    }

    public void setLeftTreeEntityName(String leftTreeEntityName) {
        this.leftTreeEntityName = leftTreeEntityName;
    }

    public String getRightTreeEntityName() {
        return rightTreeEntityName;
    }

    public void setRightTreeEntityName(String rightTreeEntityName) {
        this.rightTreeEntityName = rightTreeEntityName;
    }

    /**
     * Null until set; callers must check before use.
     */
    public List<Object> getLeftEnablePkList() {
        return leftEnablePkList;
    }

    public void setLeftEnablePkList(List<Object> leftEnablePkList) {
        this.leftEnablePkList = leftEnablePkList;
    }

    public List<Object> getRightPkList() {
        return rightPkList;
    }

    public void setRightPkList(List<Object> rightPkList) {
        this.rightPkList = rightPkList;
    }

    public List<Object> getRightSourcePkList() {
        return rightSourcePkList;
    }

    public void setRightSourcePkList(List<Object> rightSourcePkList) {
        this.rightSourcePkList = rightSourcePkList;
    }

    /**
     * Held as plain text; this class does not parse or check it.
     */
    public String getLeftTreeQFilterStr() {
        return leftTreeQFilterStr;
    }

    public void setLeftTreeQFilterStr(String leftTreeQFilterStr) {
        this.leftTreeQFilterStr = leftTreeQFilterStr;
    }

    public TreeDataSelectedTreeProp getLeftTreeProp() {
        return leftTreeProp;
    }

    /**
     * Accepts null, which replaces the default field-name settings; the same holds for
     * setRightTreeProp.
     */
    public void setLeftTreeProp(TreeDataSelectedTreeProp leftTreeProp) {
        this.leftTreeProp = leftTreeProp;
    }

    public TreeDataSelectedTreeProp getRightTreeProp() {
        return rightTreeProp;
    }

    public void setRightTreeProp(TreeDataSelectedTreeProp rightTreeProp) {
        this.rightTreeProp = rightTreeProp;
    }

    /**
     * Returns a Boolean that is TRUE by default but becomes null if null is set, so unboxing it
     * can throw NullPointerException.
     */
    public Boolean getOriginalDataRemoveFlag() {
        return originalDataRemoveFlag;
    }

    public void setOriginalDataRemoveFlag(Boolean originalDataRemoveFlag) {
        this.originalDataRemoveFlag = originalDataRemoveFlag;
    }

    /**
     * Defaults to TreeDataSelectedType.DEFAULT.
     */
    public TreeDataSelectedType getTreeDataSelectedType() {
        return treeDataSelectedType;
    }

    public void setTreeDataSelectedType(TreeDataSelectedType treeDataSelectedType) {
        this.treeDataSelectedType = treeDataSelectedType;
    }

    /**
     * Has no default and returns null until a cascade type is set.
     */
    public TreeDataSelectedCascadeType getLeftCascadeType() {
        return leftCascadeType;
    }

    public void setLeftCascadeType(TreeDataSelectedCascadeType leftCascadeType) {
        this.leftCascadeType = leftCascadeType;
    }
}
