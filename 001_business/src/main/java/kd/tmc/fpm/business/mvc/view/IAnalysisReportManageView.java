/*
 * Analysis table view: adds to the shared message methods the page id, the page cache, redrawing a
 * Book and setting up a template.
 */
package kd.tmc.fpm.business.mvc.view;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * 分析表管理视图
 */
public interface IAnalysisReportManageView extends IFpmFormView {

    String getPageId();

    IPageCache getCache();

    /**
     * 刷新报表
     */
    void refreshBook(Book book);

    /**
     * 初始化分析表模板
     */
    void initAnalysisTpl(ReportTemplate template);
}
