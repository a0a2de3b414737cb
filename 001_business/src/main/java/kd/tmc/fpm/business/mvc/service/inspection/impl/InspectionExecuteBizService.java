/*
 * Runs one data inspection for a header: the factory picks the inspection service for the header,
 * that service's dataInspect produces a log, and the log is inserted through the inspection log
 * repository obtained when this object is created.
 */
package kd.tmc.fpm.business.mvc.service.inspection.impl;

import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;
import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;
import kd.tmc.fpm.business.mvc.repository.inspection.IInspectionLogRepository;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectService;
import kd.tmc.fpm.business.mvc.service.inspection.IInspectionExecuteBizService;
import kd.tmc.fpm.business.mvc.service.inspection.factory.DataInspectServiceFactory;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * 数据巡检执行业务处理服务
 *
 */
public class InspectionExecuteBizService implements IInspectionExecuteBizService {

    private final IInspectionLogRepository inspectionLogRepository =
            FpmServiceFactory.getBizService(IInspectionLogRepository.class);

    @Override
    public void execute(InspectHeader header) {
        IDataInspectService<? extends BaseLog> dataInspectService = DataInspectServiceFactory.getDataInspectService(header);
        // The insert happens only after dataInspect returns, so if the inspection throws, no log
        // is stored.
        BaseLog log = dataInspectService.dataInspect();
        inspectionLogRepository.insert(log);
    }
}
