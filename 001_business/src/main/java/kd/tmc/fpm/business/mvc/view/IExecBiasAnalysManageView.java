/*
 * Execution bias analysis view. The presenter reads from it the metric header and the reference
 * index chosen on the form. It pushes back page dimensions, metrics, a whole Book or only some
 * changed cells. getPageId and getCache give the presenter the page's identity and its cache.
 */
package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 执行偏差分析视图
 */
public interface IExecBiasAnalysManageView extends IFpmFormView {

    String getPageId();

    IPageCache getCache();

    /**
     * 刷新页面维度
     * @param pageDimValList 页面维度值
     * @param isSumPlan 是否汇总计划
     * @param reportTemplate 报表模板
     */
    void refreshPageDim(List<ReportCalcVal> pageDimValList, boolean isSumPlan, ReportTemplate reportTemplate);

    void refreshBook(Book book);

    /**
     * 刷新度量
     */
    void refreshMetric(ReportTemplate reportTemplate);

    /**
     * Takes a list of changed cells, as opposed to refreshBook, which takes the whole Book.
     */
    void updateCell(List<Cell> cells);

    /**
     * 界面上选择的度量表头
     */
    MetricHeader getMetricHeader();

    /**
     * 界面上选择的参考指标
     */
    SumPlanHeader getReferIndex(boolean isRefresh);
}
