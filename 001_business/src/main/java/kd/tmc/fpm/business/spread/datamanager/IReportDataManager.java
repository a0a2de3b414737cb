/*
 * Declares a serializable report data manager that works on ReportCalcModel and ReportCalcVal
 * objects. It loads a calc model for a list of page-dimension value ids and saves models. It
 * serves values by row set, by row and column index, or by the current page, row and column
 * dimensions. It also exposes the report's template, system, id and page id, and is released with
 * destroy.
 */
package kd.tmc.fpm.business.spread.datamanager;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public interface IReportDataManager extends Serializable {
    public ReportCalcModel getReportCalcModelByPageDim(List<Long> dimValIds);

    public void saveReportCalcModel(List<ReportCalcModel> calModel);

    public List<ReportCalcVal> getCurrRowData(Set<Integer> rowSet);

    public List<ReportCalcVal> getCurrColDimValList();

    public List<ReportCalcVal> getCurrRowDimValList();

    public List<ReportCalcVal> getCurrPageDimValList();

    public ReportCalcVal getCurrData(int rowIndex, int colIndex);

    public ReportTemplate getReportTemplate();

    public FundPlanSystem getSystem();

    public Long getReportId();

    public String getPageId();

    public List<ReportCalcVal> getNeedUpdateValList();

    public void destroy();
}
