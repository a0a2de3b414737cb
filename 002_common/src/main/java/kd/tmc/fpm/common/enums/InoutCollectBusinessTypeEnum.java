/*
 * The one business type for inflow/outflow forecast collection, income-and-expense plan
 * declaration, stored under the code "InOutPlanApply" with a multilingual label.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @Description 预测资金流入流出归集 业务类型
 */
public enum InoutCollectBusinessTypeEnum {
    INOUT_PLAN_APPLY("InOutPlanApply", new MultiLangEnumBridge("收支计划申报", "InoutCollectBusinessTypeEnum_0", "tmc-fpm-common"));

    private String code;
    private MultiLangEnumBridge name;

    InoutCollectBusinessTypeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * The bridge is returned unresolved.
     */
    public MultiLangEnumBridge getName() {
        return this.name;
    }
}
