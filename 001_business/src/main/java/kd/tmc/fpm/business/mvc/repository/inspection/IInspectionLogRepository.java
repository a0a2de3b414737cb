package kd.tmc.fpm.business.mvc.repository.inspection;

import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;

/**
 * Stores inspection logs and reads them back by configuration, or by configuration and date range.
 */
public interface IInspectionLogRepository {


    void insert(BaseLog log);

    List<BaseLog> queryLogByConfigIds(List<Long> inspectionConfigIds);

    List<BaseLog> queryLogByConfig(Long id);

    List<AmtConsistencyLog> queryBillInspectionLogByParam(List<Long> configIds, Date startDate, Date endDate);
}
