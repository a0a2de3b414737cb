package kd.tmc.fpm.business.mvc.view;

import java.util.List;

/**
 * FPM表单视图接口：控制器通过它把操作结果的提示信息交给表单展示
 */
public interface IFpmFormView {

    /**
     * 显示成功消息
     */
    void showSuccessMessage(String message);

    /**
     * 显示错误消息
     */
    void showErrMessage(List<String> messageList);

    /**
     * 显示警告消息
     */
    void showWarnMessage(String message);
}
