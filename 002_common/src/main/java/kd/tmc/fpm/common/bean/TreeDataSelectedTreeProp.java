/*
 * Names the fields that hold a tree node's id, number, long number, display name, parent id, leaf
 * flag and level, so that tree-reading code can work on entities whose columns differ. Each name
 * starts with a default such as id, parentid or isleaf and can be changed through its setter.
 */
package kd.tmc.fpm.common.bean;

import java.io.Serializable;

public class TreeDataSelectedTreeProp implements Serializable {

    /**存储对应树形 id的字段名*/
    private String idPropName = "id";
    /**存储对应树形 number的字段名*/
    private String numberPropName = "number";
    /**存储对应树形 longnumber的字段名*/
    private String longNumberPropName = "longnumber";
    /**树形展示的字段名*/
    private String namePropName = "name";
    /**存储对应树形 父节点对应的ID的字段名*/
    private String parentIdPropName = "parentid";
    /**存储对应树形 是否是子节的字段名*/
    private String isLeafPropName = "isleaf";
    /**存储树形层级的字段名*/
    private String levelPropName = "level";

    public String getLongNumberPropName() {
        return longNumberPropName;
    }

    /**
     * Any string is accepted, including null or a name the entity lacks; no check is made here.
     */
    public void setLongNumberPropName(String longNumberPropName) {
        this.longNumberPropName = longNumberPropName;
    }

    public String getIdPropName() {
        return idPropName;
    }

    public void setIdPropName(String idPropName) {
        this.idPropName = idPropName;
    }

    public String getNumberPropName() {
        return numberPropName;
    }

    public void setNumberPropName(String numberPropName) {
        this.numberPropName = numberPropName;
    }

    public String getNamePropName() {
        return namePropName;
    }

    public void setNamePropName(String namePropName) {
        this.namePropName = namePropName;
    }

    /**
     * Defaults to parentid; a child node points to its parent through the field named here.
     */
    public String getParentIdPropName() {
        return parentIdPropName;
    }

    public void setParentIdPropName(String parentIdPropName) {
        this.parentIdPropName = parentIdPropName;
    }

    /**
     * Defaults to isleaf, the field that marks whether a node has no children.
     */
    public String getIsLeafPropName() {
        return isLeafPropName;
    }

    public void setIsLeafPropName(String isLeafPropName) {
        this.isLeafPropName = isLeafPropName;
    }

    /**
     * Defaults to level, the field that holds a node's depth in the tree.
     */
    public String getLevelPropName() {
        return levelPropName;
    }

    public void setLevelPropName(String levelPropName) {
        this.levelPropName = levelPropName;
    }
}
