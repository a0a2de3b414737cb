package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * Stand-in for the host platform's result of an operation: success, message, the bill numbers
 * of the operated rows (by primary key), the primary keys that succeeded, the messages added
 * while running, the validators' results and an interaction context for the client.
 */
public class OperationResult {

    private boolean success = true;
    private String message;
    private String operateKey;
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();
    private InteractionContext interactionContext;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** The message set for the result; without one, the messages of the result joined. */
    public String getMessage() {
        if (message != null) {
            return message;
        }
        List<OperateErrorInfo> all = getAllErrorOrValidateInfo();
        if (all.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (OperateErrorInfo info : all) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(info.getMessage());
        }
        return sb.toString();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    /** Messages added by the operation itself (not by validators). */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /** Validators' messages followed by the operation's own messages. */
    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        List<OperateErrorInfo> all = new ArrayList<>(validateResult.getAllErrorInfo());
        all.addAll(allErrorInfo);
        return all;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }

    public void setInteractionContext(InteractionContext interactionContext) {
        this.interactionContext = interactionContext;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", operateKey=" + operateKey + ", successPkIds=" + successPkIds
                + ", messages=" + getAllErrorOrValidateInfo() + "}";
    }
}
