/*
 * Applies calculated cell formulas to a report in place through the formula manager, as the
 * concrete step of the shared calculation service.
 */
package kd.tmc.fpm.business.mvc.service.calculate.impl;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.formula.ReportFormulaManager;
import kd.tmc.fpm.business.domain.model.calculate.ReportDataFormula;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.calculate.AbstractCalculateService;
import kd.tmc.fpm.business.spread.formula.Formula;

public class ReportCalculateServiceImpl extends AbstractCalculateService {

    @Override
    protected List<ReportData> executeCalculate(FundPlanSystem system, Report report, List<ReportDataFormula> formulaResult){
        // Maps each report data id to its formula; when an id repeats, the later formula wins.
        // Changes are written into the report itself, so the returned list is always empty.
        Map<Long, Formula> formulaMap = formulaResult.stream().collect(Collectors.toMap(ReportDataFormula::getReportDataId, ReportDataFormula::getFormula, (a, b) -> b));
        ReportFormulaManager.updateAllData(report, formulaMap);
        return Lists.newArrayListWithCapacity(0);
    }
}
