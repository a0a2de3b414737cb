/*
 * Contract for sum-plan pages: load by plan id, version and load type, count a sum plan, apply
 * interior offset to a report, release, and return an IReportDataManagerV2 through
 * getManagerFromCache.
 */
package kd.tmc.fpm.business.mvc.controller;

import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.common.enums.SumPlanLoadType;

public interface ISumPlanManageController {

    void load(Long sumPlanId, Long versionId, SumPlanLoadType loadType);

    void release();

    void interiorOffset(Long reportId);

    void countSumPlan(Long sumPlanId);

    IReportDataManagerV2 getManagerFromCache();
}
