/*
 * Declares a store for report calculation state: calc models keyed by page-dimension member IDs,
 * cell values addressed by row and column index, and the formula manager, template and system they
 * rely on. The template, system, formula manager and calc model each have a getter and a save
 * method. serialize returns a String, and deserialize takes a String parameter named ids and
 * returns an IReportPlanRepository. releaseCache is the release step.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.spread.formula.IFormulaManager;

/**
 * @Description: 报表计划-处理聚合仓储接口
 */
public interface IReportPlanRepository {

    ReportCalcModel getReportCalcModelByPageDim(List<Long> pageDimMemberId);

    List<ReportCalcModel> getAllCalcModel();

    /**
     * rowIndex and colIndex are int positions. The row form returns a list of values, and the
     * row-and-column form returns a single ReportCalcVal.
     */
    List<ReportCalcVal> getCurrRowData(int rowIndex);

    ReportCalcVal getCurrRowColData(int rowIndex, int colIndex);

    IFormulaManager getFormulaManager();

    ReportTemplate getReportTemplate();

    FundPlanSystem getSystem();

    void saveReportCalcModel(ReportCalcModel reportCalcModel);

    void updateReportCalcVal(List<ReportCalcVal> calcVals);

    void saveFormulaManger(IFormulaManager formulaManager);

    void saveReportTemplate(ReportTemplate reportTemplate);

    void saveSystem(FundPlanSystem system);

    String serialize();

    IReportPlanRepository deserialize(String ids);

    void releaseCache();

    /**
     * The three getCurr...DimData methods return the values for the column, page and row
     * dimensions, each as a separate list.
     */
    List<ReportCalcVal> getCurrColDimData();

    List<ReportCalcVal> getCurrPageDimData();

    List<ReportCalcVal> getCurrRowDimData();
}
