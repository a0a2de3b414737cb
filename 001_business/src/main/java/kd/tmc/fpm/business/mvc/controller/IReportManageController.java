/*
 * Contract for a report page lifecycle: load by id and version with a read-only flag, refresh by
 * entity ids, edit or copy cells, delete rows, fill values smartly, then save, submit, audit,
 * reverse those steps, and release.
 */
package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

public interface IReportManageController {

    void loadReport(long reportId, Long versionId, boolean readonly);

    void saveReport();

    void submitReport();

    void refreshReport(List<Long> entityIds, Long versionId, boolean isRefresh);

    void updateReportData(List<Cell> cells);

    void audit();

    void unAudit();

    void unSubmit();

    void copyDataHandle(List<Cell> cells);

    void release();

    void deleteRows(AskExecuteEvent event);

    void smartGetVal(boolean getDefaultVal);
}
