package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

/**
 * Stand-in for the treasury base library's operation service. The operation runner sets the
 * entity, operation key, option and result, then calls, for the rows that passed validation:
 * beforeProcess (before the transaction), process and afterProcess (in the transaction, around
 * the operation's own effect), and handlerException when the transaction fails. getSelector
 * names the fields the service reads.
 */
public abstract class AbstractTmcBizOppService {

    protected OperationResult operationResult = new OperationResult();
    private Map<String, String> operationVariable = new HashMap<>();
    private OperateOption option;
    private String entityKey;
    private String operateKey;

    /** Fields the service reads from the rows; subclasses add theirs to this list. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public void beforeProcess(DynamicObject[] dataEntities) throws KDException {
        // hook: the default does nothing before the transaction
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // hook: the default adds nothing to the operation's own effect
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // hook: the default does nothing after the operation's own effect
    }

    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        // hook: the default leaves the failure to the runner, which rolls back and reports it
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    /** The variables of the operation's option (a live map). */
    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable == null ? new HashMap<>() : operationVariable;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
        if (option != null) {
            this.operationVariable = option.getVariables();
        }
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
