/*
 * Extends the base formula manager so that the values it works on also include the model's extra
 * values, and extra values that carry a formula are wired into the formula graph.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepository;

public class ExtDAGFormulaManager extends DAGFormulaManager {

    public ExtDAGFormulaManager(ReportCalcModel reportCalcModel, IReportPlanRepository repository) {
        super(reportCalcModel, repository);
    }

    @Override
    protected List<ReportCalcVal> getReportCalcValList(ReportCalcModel reportCalcModel) {
        // Copying into a new list lets the extra values be appended without changing the list
        // returned by the base method.
        List<ReportCalcVal> reportCalcValList = new ArrayList<>(super.getReportCalcValList(reportCalcModel));
        List<ReportCalcVal> extValList = reportCalcModel.getExtValList();
        reportCalcValList.addAll(extValList);
        // Extra values with a null formula still appear in the returned list but are not passed to
        // initOrUpdateFormulaDAGGraphRelation.
        extValList.stream().filter(reportCalcVal -> Objects.nonNull(reportCalcVal.getFormula()))
                .forEach(this::initOrUpdateFormulaDAGGraphRelation);
        return reportCalcValList;
    }
}
