/*
 * Contract for execution-bias report pages: load a report or summary report by period or by org
 * ids and form id, then save, submit, delete, push cell edits and release; the four-argument
 * loadSumReport is deprecated.
 */
package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.tmc.fpm.spread.widget.core.Cell;

public interface IExecBiasAnalysManageController {

    void loadReport(long reportId, Long period);

    void loadReport(long reportId, List<Long> orgIds, String formId);

    void loadSumReport(long reportId, Long period);

    @Deprecated
    void loadSumReport(long reportId, Long period, List<Long> orgIds, String formId);

    void save(Long reportId);

    void submit(Long id);

    void delete(Long id);

    void updateReportData(List<Cell> cells);

    void release();
}
