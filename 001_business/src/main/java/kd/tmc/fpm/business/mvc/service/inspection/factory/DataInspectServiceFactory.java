/*
 * Picks the data inspection service for a run from the inspection scope of its loaded config. The
 * header overload first builds a context through InspectContextFactory and then hands it to the
 * context overload, so both entry points share one switch. The result is an unchecked cast to the
 * caller's log type T, so a caller that asks for the wrong T only fails later, where the logs are
 * used.
 */
package kd.tmc.fpm.business.mvc.service.inspection.factory;

import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;
import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;
import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectService;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.impl.AmountConsistencyInspectService;
import kd.tmc.fpm.business.mvc.service.inspection.impl.BusinessBillCompareInspectService;
import kd.tmc.fpm.business.mvc.service.inspection.impl.ExecuteRecordSourceBillNotExistsDataInspectService;
import kd.tmc.fpm.business.mvc.service.inspection.strategy.impl.ControlTraceReleaseOverageCheckDataInspectStrategy;

/**
 * 数据核查服务实现的工厂
 *
 */
public class DataInspectServiceFactory {
    /**
     * 通过核查头获取核查服务
     */
    public static <T extends BaseLog> IDataInspectService<T> getDataInspectService(InspectHeader inspectHeader) {
        // The context built from the header carries the date range, org scope, exec type and
        // control-trace flag; the overload below reads that flag.
        InspectContext inspectContext = InspectContextFactory.getInspectContext(inspectHeader);
        return getDataInspectService(inspectContext);
    }

    /**
     * 获取对应的核对服务的具体实现
     */
    public static <T extends BaseLog> IDataInspectService<T> getDataInspectService(InspectContext inspectContext) {
        InspectionConfig inspectionConfig = inspectContext.getInspectionConfig();
        // A null scope makes this enum switch throw NullPointerException before any case is tried.
        switch (inspectionConfig.getInspectionScope()) {
            case REPORT_INSPECTION:
                return (IDataInspectService<T>) new AmountConsistencyInspectService(inspectContext);
            case BILL_INSPECTION:
                // The bill comparison service gets the control-trace release overage strategy only
                // when the header asked for control-trace inspection; otherwise it receives null.
                return (IDataInspectService<T>) new BusinessBillCompareInspectService(inspectContext,
                        inspectContext.isControlTraceInspect() ? new ControlTraceReleaseOverageCheckDataInspectStrategy(inspectContext) : null);
            case BILL_NOT_EXIST :
                return (IDataInspectService<T>) new ExecuteRecordSourceBillNotExistsDataInspectService(inspectContext);
            default:
                // Reached for any scope not listed above; the message reports the scope's number.
                throw new KDBizException("unknown InspectionScope " + inspectionConfig.getInspectionScope().getNumber());
        }
    }
}
