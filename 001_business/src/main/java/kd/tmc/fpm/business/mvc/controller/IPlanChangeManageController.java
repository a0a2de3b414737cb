/*
 * Contract for plan-change pages: load by change and version ids, optionally narrowed to org ids,
 * then save a PlanChangeRecord, apply cell updates or copies, delete rows from a spread event, and
 * release.
 */
package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

public interface IPlanChangeManageController {

    void load(Long changeId, Long versionId, String formId);

    void load(Long changeId, Long versionId, List<Long> orgIds, String formId);

    void save(PlanChangeRecord record);

    void update(List<Cell> cellList);

    void release();

    void copy(List<Cell> cells);

    void deleteRows(AskExecuteEvent event);
}
