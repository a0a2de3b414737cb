package kd.tmc.fpm.business.mvc.service.calculate;

import java.util.List;

import kd.tmc.fpm.business.domain.model.calculate.ReportDataFormula;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;

/**
 * 根据不同场景，构建不同公式生成逻辑；
 *  构建一个模板，策略的基础类；
 *
 */
public interface FormulaGenerateStrategy {

    /**
     * 根据模板计算公式
     * @param report
     */
    List<ReportDataFormula> generateFormula(Report report, FundPlanSystem system);

}
