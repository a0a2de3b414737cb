/*
 * Evaluates a Formula to a BigDecimal using either a CellDataSource of cached cells or a
 * ReportCalcModel.
 */
package kd.tmc.fpm.business.spread.formula;

import java.math.BigDecimal;

import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;

/**
 * @Description 公式计算器接口，其中的入参需要进一步封装
 */
public interface IFormulaCalculatorV2 {

    public BigDecimal calculate(Formula formula, CellDataSource dataSource);
    public BigDecimal calculate(Formula formula, ReportCalcModel reportCalcModel);
}
