package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Stand-in for the treasury base library's operation helper: runs an entity's operation as the
 * host does (see OperationServiceHelper) and returns the result.
 */
public class TmcOperateServiceHelper {

    private TmcOperateServiceHelper() {
    }

    public static OperationResult execOperate(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityName, dataEntities, option);
    }

    public static OperationResult execOperate(String operationKey, String entityName, Object[] pkIds, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityName, pkIds, option);
    }
}
