/*
 * Returns the failed execution-consistency inspection logs for a plan system. It narrows the
 * system's enabled inspection configs to those whose scope number matches the requested log scope,
 * loads the logs of those configs within the execute time window, and keeps only logs of type
 * EXEC_CONSISTENCY_INSPECTION whose result is an exception. Each stage that comes up empty returns
 * a new empty list at once, so the later repository calls are skipped.
 */
package kd.tmc.fpm.business.mvc.service.inspection.query.impl;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.domain.enums.InspectionType;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.mvc.repository.inspection.IInspectionConfigRepository;
import kd.tmc.fpm.business.mvc.repository.inspection.IInspectionLogRepository;
import kd.tmc.fpm.business.mvc.repository.inspection.impl.InspectionConfigRepository;
import kd.tmc.fpm.business.mvc.repository.inspection.impl.InspectionLogRepository;
import kd.tmc.fpm.business.mvc.service.dto.InspectLogQueryParamDTO;
import kd.tmc.fpm.business.mvc.service.inspection.query.InspectLogQueryService;

/**
 * 校验日志查询服务实现
 */
public class InspectLogQueryServiceImpl implements InspectLogQueryService {
    private IInspectionConfigRepository configRepository;
    private IInspectionLogRepository logRepository;

    /**
     * Builds its own repository instances, so every service object queries through the concrete
     * InspectionLogRepository and InspectionConfigRepository.
     */
    public InspectLogQueryServiceImpl() {
        this.logRepository = new InspectionLogRepository();
        this.configRepository = new InspectionConfigRepository();
    }
    @Override
    public List<AmtConsistencyLog> queryErrorLogsByParam(InspectLogQueryParamDTO queryParamDTO) {
        // 查询体系下启用的所有校验配置
        List<InspectionConfig> inspectionConfigs = configRepository.queryEnableConfigBySystemId(queryParamDTO.getSystemId());
        if (CollectionUtils.isEmpty(inspectionConfigs)) {
            return Lists.newArrayListWithCapacity(0);
        }
        String inspectLogScope = queryParamDTO.getInspectLogScope();
        // inspectLogScope is the receiver of equals, so it must be non-null. A config whose scope
        // number differs is dropped; for example, three enabled configs with only one matching
        // scope give a single config id below.
        List<InspectionConfig> filterConfigs = inspectionConfigs.stream()
                .filter(item -> inspectLogScope.equals(item.getInspectionScope().getNumber()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(filterConfigs)) {
            return Lists.newArrayListWithCapacity(0);
        }
        List<Long> configIds = filterConfigs.stream()
                .map(InspectionConfig::getId).collect(Collectors.toList());
        List<AmtConsistencyLog> amtConsistencyLogs = logRepository.queryBillInspectionLogByParam(configIds,
                queryParamDTO.getExecuteTimeStart(), queryParamDTO.getExecuteTimeEnd());
        if (CollectionUtils.isEmpty(amtConsistencyLogs)) {
            return Lists.newArrayListWithCapacity(0);
        }
        // Logs of other inspection types are dropped even when their configs matched.
        return amtConsistencyLogs.stream().filter(item -> InspectionType.EXEC_CONSISTENCY_INSPECTION == item.getInspectionType())
                .filter(item -> item.getExecResult().isException()).collect(Collectors.toList());
    }
}
