/*
 * Defines the error codes and localized messages returned by the planning interfaces. Code 00000
 * means success; A-prefixed codes cover request, detail-data and plan-compilation problems, and
 * B0001 covers a general business failure. Each constant keeps a code and a multi-language bridge,
 * and getMessage loads the message text from the bridge.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum FpmErrorCodeEnum {

    /**
     * 通用
     */
    SUCCESS("00000", new MultiLangEnumBridge("请求成功","FpmErrorCodeEnum_0","tmc-fpm-business")),
    REQUEST_PARAM_ERROR("A0001", new MultiLangEnumBridge("请求参数异常","FpmErrorCodeEnum_1","tmc-fpm-business")),

    /**
     * 明细数据相关
     */
    REPORT_ORG_NO_MAPPING_SYSTEM("A0100", new MultiLangEnumBridge("无法通过编报主体code确定体系/模板","FpmErrorCodeEnum_2","tmc-fpm-business")),
    SAVE_DATA_OVERSIZE("A0101", new MultiLangEnumBridge("写入数据量过大","FpmErrorCodeEnum_3","tmc-fpm-business")),
    INVALID_METRIC_MEMBER("A0102", new MultiLangEnumBridge("无效的度量值预置类型","FpmErrorCodeEnum_4","tmc-fpm-business")),
    NON_EXIST_REPORT("A0103", new MultiLangEnumBridge("报表不存在","FpmErrorCodeEnum_5","tmc-fpm-business")),
    /**
     * Messages with %1$s placeholders come back from getMessage unformatted, so the caller must
     * supply the values. For example, String.format(NON_EXIST_DIM_MEMBER.getMessage(), "X") puts X
     * between the brackets.
     */
    NON_EXIST_DIM_MEMBER("A0104", new MultiLangEnumBridge("维度值【%1$s】不存在","FpmErrorCodeEnum_6","tmc-fpm-business")),
    NON_EXIST_TEMPLATE_DIM_MEMBER("A0105", new MultiLangEnumBridge("不存在的模板维度成员【%1$s】","FpmErrorCodeEnum_7","tmc-fpm-business")),
    INVALID_NON_LEAF_DIM_MEMBER("A0106", new MultiLangEnumBridge("不支持非叶子节点的维度组合【%1$s】","FpmErrorCodeEnum_8","tmc-fpm-business")),


    /**
     * 计划编制相关
     */
    NO_SAVE_STS_NO_PLAN_AMT("A0107",new MultiLangEnumBridge("计划编制单据【%1$s】非暂存状态，不支持接口写入【计划额度】数据。","FpmErrorCodeEnum_9","tmc-fpm-business")),
    NO_EFFECT_STS_NO_PRE_AMT("A0108",new MultiLangEnumBridge("计划编制单据【%1$s】非生效状态，不支持接口写入【预占用额度】【已执行额度】数据。","FpmErrorCodeEnum_10","tmc-fpm-business")),
    ONLY_MAIN_REPORT("A0109",new MultiLangEnumBridge("计划编制单据【%1$s】非主表，不支持接口写入数据。","FpmErrorCodeEnum_11","tmc-fpm-business")),
    /**
     * This message and INVALID_PLAN_STATUS take three arguments in order: the bill, its current
     * status and the required status.
     */
    INVALID_BILL_STATUS("A0110", new MultiLangEnumBridge("计划编制单据【%1$s】当前单据状态【%2$s】，不符合写入所需单据状态【%3$s】。","FpmErrorCodeEnum_13","tmc-fpm-business")),
    INVALID_PLAN_STATUS("A0111", new MultiLangEnumBridge("计划编制单据【%1$s】当前计划状态【%2$s】，不符合写入所需计划状态【%3$s】。","FpmErrorCodeEnum_14","tmc-fpm-business")),
    /**
     * 业务处理异常
     */
    BUSINESS_ERROR("B0001", new MultiLangEnumBridge("业务处理异常","FpmErrorCodeEnum_12","tmc-fpm-business"));

    private String code;

    private MultiLangEnumBridge bridge;

    FpmErrorCodeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    /**
     * Returns the fixed code string, for example "A0104" for NON_EXIST_DIM_MEMBER, whatever the
     * language.
     */
    public String getCode() {
        return code;
    }

    public String getMessage() {
        return bridge.loadKDString();
    }
}
