package kd.tmc.fpm.business.service.rpc;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: 通过接口提供预算管控的能力
 */
public interface IFpmControlRpcService {
    /**
     * @param selectBills 单据DynamicObject数组
     * @param dbRouteKey  多数据中心
     * @param opBizName   业务操作名，“-”前的部分作为操作编码
     * @param controlType 执行记录单主数据管控状态
     * @param methodName  方法名
     * @return 返回值为rpc方法执行结果
     */
    String dispatch(DynamicObject[] selectBills, String dbRouteKey, String opBizName, String controlType, String methodName);
}
