package kd.tmc.fpm.business.mvc.service.calculate;

import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * 异步计算服务类
 */
public interface ReportCalculateAsyncService {

    /**
     * 更新期初期末数据
     * @param mtable
     * @param datas
     * @param period
     */
    void updateBeginEndSubjectRealAmount(String mtable, Set<Long> datas, Long period, FundPlanSystem system);
}
