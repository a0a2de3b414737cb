package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's interaction context of an operation result: parameters the
 * operation hands back to the client (for the form it opens next).
 */
public class InteractionContext {

    private final Map<String, Object> custShowParameter = new HashMap<>();
    private String simpleMessage;

    public Map<String, Object> getCustShowParameter() {
        return custShowParameter;
    }

    public String getSimpleMessage() {
        return simpleMessage;
    }

    public void setSimpleMessage(String simpleMessage) {
        this.simpleMessage = simpleMessage;
    }

    @Override
    public String toString() {
        return "InteractionContext" + custShowParameter;
    }
}
