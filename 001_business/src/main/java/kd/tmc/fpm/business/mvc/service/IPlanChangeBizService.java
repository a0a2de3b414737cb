/*
 * Declares plan change operations. It creates a change record for a set of system ids and returns
 * its id, loads a record by entity id or with plan, system and header context, saves a record, and
 * audits one by id.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * 方案执行调整业务接口
 *
 */
public interface IPlanChangeBizService {

    FpmOperateResult<Long> create(Set<Long> systemIds);

    PlanChangeRecord load(Long entityId);

    PlanChangeRecord load(Long entityId, Long planId, FundPlanSystem planSystem, PlanChangeHeader changeHeader);

    void save(PlanChangeRecord planChangeRecord);

    FpmOperateResult<Void> audit(Long entityId);
}
