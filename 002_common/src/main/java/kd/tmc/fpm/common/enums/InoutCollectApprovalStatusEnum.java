/*
 * Workflow submission states for inflow/outflow forecast collection, coded A (not submitted), B
 * (in approval) and C (submitted), each with a multilingual label.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @Description 预测资金流入流出归集-流程申报状态
 */
public enum InoutCollectApprovalStatusEnum {
    NOT_APPROVAL("A", new MultiLangEnumBridge("未报批", "InoutCollectApprovalStatusEnum_0", "tmc-fpm-common")),
    APPROVING("B", new MultiLangEnumBridge("报批中", "InoutCollectApprovalStatusEnum_1", "tmc-fpm-common")),
    APPROVED("C", new MultiLangEnumBridge("已报批", "InoutCollectApprovalStatusEnum_2", "tmc-fpm-common"));

    private String code;
    private MultiLangEnumBridge name;

    InoutCollectApprovalStatusEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Returns the label bridge unresolved, leaving the loading of the text to the caller.
     */
    public MultiLangEnumBridge getName() {
        return this.name;
    }
}
