/*
 * Declares loading and saving of plan change records. Records are loaded by one ID, by a
 * collection of IDs with optional flags, by a query DTO, or by a distribution plan and plan system
 * pair.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.mvc.repository.dto.PlanChangeReportQDTO;

public interface IPlanChangeRepository {

    PlanChangeRecord load(Long id);

    List<PlanChangeRecord> load(Collection<Long> ids);
    List<PlanChangeRecord> load(Collection<Long> ids, boolean queryUpChange);
    /**
     * Each collection overload adds one boolean flag to the one before it: queryUpChange first,
     * then excludeZeroChange.
     */
    List<PlanChangeRecord> load(Collection<Long> ids, boolean queryUpChange, boolean excludeZeroChange);

    List<PlanChangeRecord> load(PlanChangeReportQDTO changeQDTO);

    PlanChangeRecord load(Long distPlanId, Long planSystemId);

    Long save(PlanChangeRecord planChangeRecord);
}
