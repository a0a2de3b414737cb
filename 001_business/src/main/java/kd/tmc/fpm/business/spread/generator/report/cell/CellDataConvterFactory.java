/*
 * Picks the cell conversion strategy for a report value from its ReportCellType. createCellConvter
 * compares the type against seven known constants in turn and hands the value and dimension type
 * to the matching create method. Any other type, including null, gets
 * CommonDefaultCellConvterStrategy. Each create method builds a new strategy instance per call
 * with no caching. This matters because AbsCellConvterStrategy stores the cell it builds in its
 * own fields; the strategy's convter then produces the Cell.
 */
package kd.tmc.fpm.business.spread.generator.report.cell;

import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.generator.report.cell.strategy.AmountCellConvterStrategy;
import kd.tmc.fpm.business.spread.generator.report.cell.strategy.BasedataCellConvterStrategy;
import kd.tmc.fpm.business.spread.generator.report.cell.strategy.CommonDefaultCellConvterStrategy;
import kd.tmc.fpm.business.spread.generator.report.cell.strategy.DateCellConvterStrategy;
import kd.tmc.fpm.business.spread.generator.report.cell.strategy.DownBoxCellConvterStrategy;
import kd.tmc.fpm.business.spread.generator.report.cell.strategy.MutiBasedataCellConvterStrategy;
import kd.tmc.fpm.business.spread.generator.report.cell.strategy.PercentCellConvterStrategy;
import kd.tmc.fpm.business.spread.generator.report.cell.strategy.TextCellConvterStrategy;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;

/**
 * Holds no state; every member is static.
 */
public class CellDataConvterFactory {

    /**
     * Dispatch compares enum constants by identity, so a null type matches none of the branches
     * and falls to the default strategy instead of throwing.
     */
    public static AbsCellConvterStrategy createCellConvter(ReportCellType type, ReportCalcVal reportCalcVal, CellDimTypeEnum cellDimType) {
        AbsCellConvterStrategy absCellConvter = null;
        if (type == ReportCellType.AMOUNT) {
            absCellConvter = createAmountCellConvter(reportCalcVal, cellDimType);
        } else if (type == ReportCellType.BASE_DATA) {
            absCellConvter = createBasedataCellConvter(reportCalcVal, cellDimType);
        } else if (type == ReportCellType.MUTI_BASE_DATA) {
            absCellConvter = createMutiBasedataCellConvter(reportCalcVal, cellDimType);
        } else if (type == ReportCellType.DATE) {
            absCellConvter = createDateCellConvter(reportCalcVal, cellDimType);
        } else if (type == ReportCellType.ENUM) {
            // ENUM values are converted by the drop-down cell strategy.
            absCellConvter = createDownBoxCellConvter(reportCalcVal, cellDimType);
        } else if (type == ReportCellType.TEXT) {
            absCellConvter = createTextCellConvter(reportCalcVal, cellDimType);
        } else if (type == ReportCellType.PERCENT) {
            absCellConvter = createPercentCellConvter(reportCalcVal, cellDimType);
        } else {
            // Fallback for every type not listed above, so adding a ReportCellType without a
            // branch here silently uses the common default conversion.
            absCellConvter = createCommonDefaultCellConvter(reportCalcVal, cellDimType);
        }
        return absCellConvter;
    }

    /**
     * These create methods are public and can be called directly when the type is already known;
     * each returns a new instance bound to the given value and dimension type.
     */
    public static AbsCellConvterStrategy createAmountCellConvter(ReportCalcVal reportCalcVal, CellDimTypeEnum cellDimType) {
        return new AmountCellConvterStrategy(reportCalcVal, cellDimType);
    }

    public static AbsCellConvterStrategy createBasedataCellConvter(ReportCalcVal reportCalcVal, CellDimTypeEnum cellDimType) {
        return new BasedataCellConvterStrategy(reportCalcVal, cellDimType);
    }

    public static AbsCellConvterStrategy createMutiBasedataCellConvter(ReportCalcVal reportCalcVal, CellDimTypeEnum cellDimType) {
        return new MutiBasedataCellConvterStrategy(reportCalcVal, cellDimType);
    }

    public static AbsCellConvterStrategy createDateCellConvter(ReportCalcVal reportCalcVal, CellDimTypeEnum cellDimType) {
        return new DateCellConvterStrategy(reportCalcVal, cellDimType);
    }

    public static AbsCellConvterStrategy createDownBoxCellConvter(ReportCalcVal reportCalcVal, CellDimTypeEnum cellDimType) {
        return new DownBoxCellConvterStrategy(reportCalcVal, cellDimType);
    }

    public static AbsCellConvterStrategy createTextCellConvter(ReportCalcVal reportCalcVal, CellDimTypeEnum cellDimType) {
        return new TextCellConvterStrategy(reportCalcVal, cellDimType);
    }

    public static AbsCellConvterStrategy createCommonDefaultCellConvter(ReportCalcVal reportCalcVal, CellDimTypeEnum cellDimType) {
        return new CommonDefaultCellConvterStrategy(reportCalcVal, cellDimType);
    }

    public static AbsCellConvterStrategy createPercentCellConvter(ReportCalcVal reportCalcVal, CellDimTypeEnum cellDimType) {
        return new PercentCellConvterStrategy(reportCalcVal, cellDimType);
    }
}
