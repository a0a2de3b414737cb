/*
 * Cash direction of a collected forecast record (inflow, outflow or other), with the codes "In",
 * "Out" and "Other" and multilingual labels.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @Description 预测资金流入流出归集 收支方向
 */
public enum InoutCollectInoutDirectionEnum {
    IN("In", new MultiLangEnumBridge("流入", "InoutCollectInoutDirectionEnum_0", "tmc-fpm-common")),
    OUT("Out", new MultiLangEnumBridge("流出", "InoutCollectInoutDirectionEnum_1", "tmc-fpm-common")),
    OTHER("Other", new MultiLangEnumBridge("其他", "InoutCollectInoutDirectionEnum_2", "tmc-fpm-common"));

    private String code;
    private MultiLangEnumBridge name;

    InoutCollectInoutDirectionEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Returns the bridge, not the text, so the caller decides when to load the localized name.
     */
    public MultiLangEnumBridge getName() {
        return this.name;
    }
}
