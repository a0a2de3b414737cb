/*
 * Lists inspection target types. Each carries a value code, a multilingual display name and an
 * integration code. Six constants take their value from a PlanExecuteOpType, so an inspection
 * shares the code of the operation it checks. The business-trace constant supplies its own string
 * instead. Callers resolve a constant from its integration code with getByCode, and getValue and
 * getNumber return the same field.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Objects;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 检查操作类型
 */
public enum InspectionTargetType implements ITypeEnum {

    /**
     * The value comes from PRE_OCCUPY_WRITE.getNumber(), so it is "C", while the integration code
     * is "INSPECT_PREOCCUPY".
     */
    INSPECT_PREOCCUPY(PlanExecuteOpType.PRE_OCCUPY_WRITE, new MultiLangEnumBridge("预占检查",
                "InspectionTargetType_0", "tmc-fpm-business"), "INSPECT_PREOCCUPY"),
    INSPECT_CANCEL_PREOCCUPY(PlanExecuteOpType.PRE_OCCUPY_DELETE, new MultiLangEnumBridge("取消预占检查",
                "InspectionTargetType_1", "tmc-fpm-business"), "INSPECT_CANCEL_PREOCCUPY"),
    INSPECT_RELEASE_PREOCCUPY(PlanExecuteOpType.PRE_OCCUPY_RELEASE, new MultiLangEnumBridge("释放预占检查",
                "InspectionTargetType_2", "tmc-fpm-business"), "INSPECT_RELEASE_PREOCCUPY"),
    INSPECT_ACTUAL_OCCUPY(PlanExecuteOpType.WRITE, new MultiLangEnumBridge("实占（实际扣减）检查",
                "InspectionTargetType_3", "tmc-fpm-business"), "INSPECT_ACTUAL_OCCUPY"),
    INSPECT_CANCEL_ACTUAL_OCCUPY(PlanExecuteOpType.CANCEL,  new MultiLangEnumBridge("取消实占（实际扣减）检查",
                "InspectionTargetType_4", "tmc-fpm-business"), "INSPECT_CANCEL_ACTUAL_OCCUPY"),
    INSPECT_RELEASE_ACTUAL_OCCUPY(PlanExecuteOpType.RELEASE, new MultiLangEnumBridge("实占返还（释放）检查",
                "InspectionTargetType_5", "tmc-fpm-business"), "INSPECT_RELEASE_ACTUAL_OCCUPY"),
    /**
     * This constant is not tied to an execution operation: its value and its code are both
     * "INSPECT_BUSINESS_TRACE".
     */
    INSPECT_BUSINESS_TRACE("INSPECT_BUSINESS_TRACE",  new MultiLangEnumBridge("业务链路巡检",
                "InspectionTargetType_6", "tmc-fpm-business"), "INSPECT_BUSINESS_TRACE"),
    ;

    // 编码（取自对应的计划执行操作类型编码）
    private String value;
    // 名称
    private MultiLangEnumBridge description;
    // 标识（主要给集成方识别用）
    private String code;

    InspectionTargetType(PlanExecuteOpType planExecuteOpType, MultiLangEnumBridge description, String code) {
        // Reads the operation's number at construction, so value follows the PlanExecuteOpType
        // letter: WRITE gives "A" and RELEASE gives "F".
        this.value = planExecuteOpType.getNumber();
        this.description = description;
        this.code = code;
    }

    InspectionTargetType(String value, MultiLangEnumBridge description, String code) {
        this.value = value;
        this.description = description;
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description.getDescription();
    }

    public String getCode() {
        return code;
    }

    @Override
    public String getNumber() {
        return value;
    }

    /**
     * Linear scan with Objects.equals, so matching is exact and case-sensitive; a null or unknown
     * code returns null, and so does "inspect_preoccupy".
     */
    public static InspectionTargetType getByCode(String code) {
        InspectionTargetType[] enumConstants = InspectionTargetType.class.getEnumConstants();
        for (InspectionTargetType inspectionTargetType : enumConstants) {
            if (Objects.equals(code, inspectionTargetType.getCode())) {
                return inspectionTargetType;
            }
        }
        return null;
    }

}
