/*
 * Origins of a collected inflow/outflow forecast record: manual entry, a recurring plan or
 * intelligent capture, each stored as a mixed-case code with a multilingual label.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @Description 预测资金流入流出归集 数据来源
 */
public enum InoutCollectDataSourceEnum {
    HAND_NEW("HandNew", new MultiLangEnumBridge("手工新增", "InoutCollectDataSourceEnum_0", "tmc-fpm-common")),
    CRON_PLAN("CronPlan", new MultiLangEnumBridge("周期性计划", "InoutCollectDataSourceEnum_1", "tmc-fpm-common")),
    INTELLIGENT_COLLECT("IntelligentCollect", new MultiLangEnumBridge("智能采集", "InoutCollectDataSourceEnum_2", "tmc-fpm-common"));

    private String code;
    private MultiLangEnumBridge name;

    InoutCollectDataSourceEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Codes are mixed-case strings such as "CronPlan", so comparing them with equals is
     * case-sensitive.
     */
    public String getCode() {
        return this.code;
    }

    public MultiLangEnumBridge getName() {
        return this.name;
    }
}
