/*
 * Defines one status constant, STAGE, that pairs the stored code "A" with a multilingual display
 * label; getValue exposes the code.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum SummaryConfigSumRepulseStatusEnum {
    STAGE("A", new MultiLangEnumBridge("暂存", "SummaryConfigSumRepulseStatusEnum_0","tmc-fpm-common"));//暂存

    private String value;

    private MultiLangEnumBridge name;

    SummaryConfigSumRepulseStatusEnum(String value, MultiLangEnumBridge name){
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

}
