/*
 * Names two half-cascade selection modes for the multi-dimension tree data selector; each
 * constant's number string equals its constant name.
 */
package kd.tmc.fpm.common.enums;

/**
 * 附多维度数据选择器选中功能 级联类型
 */
public enum TreeDataSelectedCascadeType {


    /**
     * 半级联：半级联选中只禁用所选节点，下级不禁用，只选中本级
     */
    HALFCASCADE_TOPARENT("HALFCASCADE_TOPARENT"),
    /**
     *  半级联：扩展。 选中下级节点的同时禁用上级节点
     */
    HALFCASCADE_TOSUN("HALFCASCADE_TOSUN");


    private String number;

    TreeDataSelectedCascadeType(String number){
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
