/*
 * Declares the two ways of turning report calculation values into spread widget data: a full build
 * of a Book from a whole ReportCalcModel, and a partial conversion of updated data values into
 * Cells only.
 */
package kd.tmc.fpm.business.spread.generator.report;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

public interface IReportSpreadDataGenerator {

    /**
     * 生成spread模型，主要涉及很多条件判断
     *
     * @param reportCalcModel
     * @return
     */
    public Book generate(ReportCalcModel reportCalcModel);

    /**
     * 与上面方法不同，上面方法是全量的，这里可能主要是计算完成后更新某一些数据，所以没有维度数据，只传递数据的部分，因此没必要全部重新生成
     *
     * @return
     */
    public List<Cell> generate(List<ReportCalcVal> cells);

}
