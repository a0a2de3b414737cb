package kd.tmc.fpm.business.mvc.service.inspection.query;

import java.util.List;

import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.mvc.service.dto.InspectLogQueryParamDTO;

/**
 * 校验日志查询
 */
public interface InspectLogQueryService {
    /**
     * 根据查询条件查询校验失败的日志
     * @param queryParamDTO 查询条件
     */
    List<AmtConsistencyLog> queryErrorLogsByParam(InspectLogQueryParamDTO queryParamDTO);
}
