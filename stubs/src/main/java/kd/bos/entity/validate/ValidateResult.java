package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Stand-in for the host platform's result of one validator: the messages it gave.
 */
public class ValidateResult {

    private String validatorKey;
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public ValidateResult() {
    }

    public ValidateResult(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public String getValidatorKey() {
        return validatorKey;
    }

    public void setValidatorKey(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    /** Whether a message of error level (error or fatal) is present. */
    public boolean isSuccess() {
        for (OperateErrorInfo info : allErrorInfo) {
            if (info.getLevel() != ErrorLevel.Warning) {
                return false;
            }
        }
        return true;
    }
}
