package kd.tmc.fpm.business.mvc.service.inspection.repair;

import kd.tmc.fpm.business.mvc.service.inspection.context.RepairContext;

/**
 * 巡检数据修复服务, 按巡检范围由 DataRepairServiceFactory 选择实现
 */
public interface IInspectDataRepair {

    /**
     * 根据修复上下文修复巡检发现的异常数据
     * @param repairContext 修复上下文
     */
    void inspectDataRepair(RepairContext repairContext);
}
