/*
 * Plan preparation report view: page id and cache, page-dimension refresh, Book refresh, cell
 * updates and a read-only switch.
 */
package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 计划编制报表视图
 */
public interface IReportManageView extends IFpmFormView {

    String getPageId();

    IPageCache getCache();

    /**
     * 刷新页面维度
     */
    void refreshPageDim(List<ReportCalcVal> pageDimValList, boolean isSumPlan, ReportTemplate reportTemplate);

    void refreshBook(Book book);

    /**
     * Takes a list of changed cells, as opposed to refreshBook, which takes the whole Book.
     */
    void updateCell(List<Cell> cells);

    /**
     * 报表是否只读（只读时不能编辑）
     */
    void setReadOnly(boolean readOnly);
}
