/*
 * Evaluates a Formula to a BigDecimal using one of three sources of cell values: a report plan
 * repository, a list of ReportCalcVal objects, or a map of them keyed by string, as
 * ReCalculateNodeVisitListener builds with "row_col" keys.
 */
package kd.tmc.fpm.business.spread.formula;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepository;

/**
 * @Description 公式计算器接口，其中的入参需要进一步封装
 */
public interface IFormulaCalculator {

    public BigDecimal calculate(Formula formula, IReportPlanRepository repository);

    public BigDecimal calculate(Formula formula, List<ReportCalcVal> reportCalcValList);

    public BigDecimal calculate(Formula formula, Map<String, ReportCalcVal> reportCalcValMap);
}
