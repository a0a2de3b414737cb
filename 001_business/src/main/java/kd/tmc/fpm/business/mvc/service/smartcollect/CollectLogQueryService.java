package kd.tmc.fpm.business.mvc.service.smartcollect;

import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.model.smartcollect.CollectLog;

/**
 * Query side of collect-log cleanup: both methods use the same strict "createtime before endTime"
 * filter, so a count matches what repeated queries can return.
 */
public interface CollectLogQueryService {


    /**
     * 统计创建时间早于传入时间的归集日志条数
     *
     * @param endTime 时间
     * @return 条数
     */
    int countCollectLogsByEndTime(Date endTime);

    /**
     * 查询创建时间早于传入时间的归集日志信息
     *
     * @param endTime 时间
     * @param limit   限制条数
     * @return {@link List}<{@link CollectLog}>
     */
    List<CollectLog> queryCollectLogsByEndTime(Date endTime, Integer limit);
}
