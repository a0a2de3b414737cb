package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationExecutor;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Stand-in for the host platform's operation service: runs an entity's operation on rows or on
 * primary keys through the stand-in's operation engine (validators, op services, the
 * operation's own effect) and returns its result.
 */
public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return OperationExecutor.execute(operationKey, entityNumber, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        return OperationExecutor.execute(operationKey, entityNumber, pkIds, option);
    }
}
