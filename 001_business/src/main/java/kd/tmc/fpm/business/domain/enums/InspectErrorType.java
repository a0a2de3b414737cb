/*
 * Audit error types in three groups: budget-control errors, a flow-amount release error, and
 * interface-write errors for each pre-occupy and actual-occupy operation. Each constant's number
 * equals its own name. Its message is held in a multi-language bridge, which getErrorMessage loads
 * and getMessage returns as is. The static mapping turns a plan execution operation into the
 * matching interface-write error.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 稽核错误类型枚举类
 */
public enum InspectErrorType implements ITypeEnum{

    /** 预算控制 错误**/
    REPEAT_OCCUPY_WRITE("REPEAT_OCCUPY_WRITE", new MultiLangEnumBridge("重复预占/实占",
            "InspectErrorType_0", "tmc-fpm-business")),

    OVERAGE_OCCUPY_RELEASE("OVERAGE_OCCUPY_RELEASE", new MultiLangEnumBridge("预占释放超额",
            "InspectErrorType_1", "tmc-fpm-business")),

    OVERAGE_ACTUAL_RELEASE("OVERAGE_ACTUAL_RELEASE", new MultiLangEnumBridge("实占返还超额",
            "InspectErrorType_2", "tmc-fpm-business")),

    NOT_RELEASE_OCCUPY("NOT_RELEASE_OCCUPY", new MultiLangEnumBridge("未释放预占",
            "InspectErrorType_3", "tmc-fpm-business")),

    /**流水金额相关 错误**/
    RELEASE_ERROR("RELEASE_ERROR", new MultiLangEnumBridge("释放额度不正确",
            "InspectErrorType_4", "tmc-fpm-business")),

    /**接口写入相关 错误**/
    OCCUPY_ERROR("OCCUPY_ERROR", new MultiLangEnumBridge("预占异常",
            "InspectErrorType_5", "tmc-fpm-business")),

    OCCUPY_CANCEL_ERROR("OCCUPY_CANCEL_ERROR", new MultiLangEnumBridge("取消预占异常",
            "InspectErrorType_6", "tmc-fpm-business")),

    OCCUPY_RELEASE_ERROR("OCCUPY_RELEASE_ERROR", new MultiLangEnumBridge("释放预占异常",
            "InspectErrorType_7", "tmc-fpm-business")),

    ACTUAL_ERROR("ACTUAL_ERROR", new MultiLangEnumBridge("实占异常",
            "InspectErrorType_8", "tmc-fpm-business")),

    ACTUAL_CANCEL_ERROR("ACTUAL_CANCEL_ERROR", new MultiLangEnumBridge("取消实占异常",
            "InspectErrorType_9", "tmc-fpm-business")),

    ACTUAL_RELEASE_ERROR("ACTUAL_RELEASE_ERROR", new MultiLangEnumBridge("实占返还异常",
            "InspectErrorType_10", "tmc-fpm-business"));

    /**
     * Equal to the constant name, so ITypeEnum.getByNumber("ACTUAL_ERROR", InspectErrorType.class)
     * returns ACTUAL_ERROR.
     */
    private String number;

    private MultiLangEnumBridge message;


    /**
     * Returns the bridge unresolved; getErrorMessage is the variant that loads the text.
     */
    public MultiLangEnumBridge getMessage() {
        return message;
    }

    InspectErrorType(String number, MultiLangEnumBridge message) {
        this.number = number;
        this.message = message;
    }

    public String getErrorMessage(){
        return message.loadKDString();
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * Covers six operations. PRE_OCCUPY_WRITE, PRE_OCCUPY_DELETE and PRE_OCCUPY_RELEASE map to the
     * OCCUPY_* errors, and WRITE, CANCEL and RELEASE map to the ACTUAL_* errors. Any other
     * operation throws KDBizException naming it, and a null argument throws NullPointerException
     * from the switch.
     */
    public static InspectErrorType getInspectErrorTypeByPlanExecuteOp(PlanExecuteOpType planExecuteOpType){
        switch (planExecuteOpType){
            case PRE_OCCUPY_WRITE:
                return OCCUPY_ERROR;
            case PRE_OCCUPY_DELETE:
                return OCCUPY_CANCEL_ERROR;
            case PRE_OCCUPY_RELEASE:
                return OCCUPY_RELEASE_ERROR;
            case WRITE:
                return ACTUAL_ERROR;
            case CANCEL:
                return ACTUAL_CANCEL_ERROR;
            case RELEASE:
                return ACTUAL_RELEASE_ERROR;
            default:throw new KDBizException("unknown PlanExecuteOpType:"+planExecuteOpType);
        }
    }
}
