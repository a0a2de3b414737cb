/*
 * Lists the selection modes of the tree data selector and finds one by its number string.
 */
package kd.tmc.fpm.common.enums;

/**
 * 附多维度数据选择器选中功能类型
 */
public enum TreeDataSelectedType {
    /**
     * 默认为可多选。  使用类型
     * [DEFAULT_]
     */
    DEFAULT("DEFAULT"),
    /**
     * [SETPARENT_] 约定设置父节点类型之后，该类型只能选父节点
     */
    SETPARENT("SETPARENT"),

    /**
     * 维度无树型结构的控制数据
     */
    NOTREESTRU("NOTREESTRU");


    private String number;
    TreeDataSelectedType(String number){
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Matching ignores case, so "setparent" returns SETPARENT, and an unknown number returns null;
     * a null argument throws NullPointerException because equalsIgnoreCase is called on it.
     */
    public static TreeDataSelectedType getByNumber(String number){
        for (TreeDataSelectedType mt : TreeDataSelectedType.values()) {
            if (number.equalsIgnoreCase(mt.getNumber())) {
                return mt;
            }
        }
        return null;
    }


}
