/*
 * Verification view: the page id, plus a dialog that shows check results built from string
 * parameters.
 */
package kd.tmc.fpm.business.mvc.view;

import java.util.Map;

/**
 * 编报数据校验视图
 */
public interface IReportVerifyView extends IFpmFormView {

    String getPageId();

    /**
     * 显示校验结果弹窗
     * @param customShowParameter 弹窗自定义参数
     */
    void showVerifyResultDialog(Map<String, String> customShowParameter);
}
