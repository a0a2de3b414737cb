/*
 * Loads a summary plan into a report data manager and exposes cancel-amount and count operations
 * by sumPlanId. The first load, for a user and page cache, yields IReportDataManagerV2. The
 * second, for an org, dimension ids and scenario, yields the older IReportDataManager.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;

public interface ISumPlanManageService {

    FpmOperateResult<IReportDataManagerV2> load(Long userId, Long sumPlanId, SumPlanHeader sumPlanHeader, IFpmPageCacheService fpmPageCacheService);

    FpmOperateResult<IReportDataManager> load(Long orgId, Long sumPlanId, List<Long> dimIdList, String scenario, SumPlanHeader sumPlanHeader);

    FpmOperateResult<SumPlanRecord> innerCancelAmt(Long sumPlanId);

    FpmOperateResult<SumPlanRecordCount> countSumPlan(Long sumPlanId);
}
