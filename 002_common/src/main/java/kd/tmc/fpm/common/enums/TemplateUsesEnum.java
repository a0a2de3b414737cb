/*
 * Classifies what a template is used for, using four lowercase codes with multilingual labels, and
 * resolves a stored code back to its constant.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum TemplateUsesEnum {
    PLANING(new MultiLangEnumBridge("计划编制","TemplateUsesEnum_0","tmc-fpm-common"), "planning"),
    SUMMARY(new MultiLangEnumBridge("汇总编制","TemplateUsesEnum_1","tmc-fpm-common"), "summary"),
    ANALYSIS(new MultiLangEnumBridge("汇总编制附表","TemplateUsesEnum_2","tmc-fpm-common"), "analysis"),
    STATISTIC(new MultiLangEnumBridge("综合统计查询","TemplateUsesEnum_3","tmc-fpm-common"), "statistic");

    private MultiLangEnumBridge bridge = null;
    private String value;


    TemplateUsesEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Reads the bridge's description directly instead of calling loadKDString as the other enums
     * here do.
     */
    public String getName() {
        return this.bridge.getDescription();
    }

    /**
     * Calls equals on each constant's code with the argument, so a null argument returns null
     * without throwing, as does any unknown code.
     */
    public static TemplateUsesEnum getTemplateUse(String value){
        TemplateUsesEnum[] enums = TemplateUsesEnum.values();
        for(TemplateUsesEnum anEnum : enums){
            if(anEnum.getValue().equals(value)){
                return anEnum;
            }
        }
        return null;
    }
}
