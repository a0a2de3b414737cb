package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Stand-in for the host platform's results of all validators of an operation: one
 * ValidateResult per validator that gave messages.
 */
public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(ValidateResult result) {
        if (result != null && !result.getAllErrorInfo().isEmpty()) {
            validateErrors.add(result);
        }
    }

    /** Every message of every validator, in order. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        for (ValidateResult r : validateErrors) {
            all.addAll(r.getAllErrorInfo());
        }
        return all;
    }

    /** Whether no validator gave a message of error level. */
    public boolean isSuccess() {
        for (ValidateResult r : validateErrors) {
            if (!r.isSuccess()) {
                return false;
            }
        }
        return true;
    }
}
