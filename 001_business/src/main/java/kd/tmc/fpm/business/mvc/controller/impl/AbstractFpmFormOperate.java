/*
 * Turns the outcome of a form operation into messages on the view given at construction.
 * Subclasses supply doOperate and may override the hooks. The success, error and warning hooks
 * each read an FpmOperateResult and show text through the IFpmFormView. When an operation name is
 * given, it builds a default success text and a default error text from that name. The setters
 * affect each other: setting a success message turns success display on, and setting a warning
 * turns it off.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.view.IFpmFormView;

public abstract class AbstractFpmFormOperate<T> implements IFpmFormOperate<T> {

    private IFpmFormView view;

    private String operateName;

    /**
     * 操作成功消息
     */
    private String successMessage;
    /**
     * 默认错误消息
     */
    private String defaultErrMessage;
    /**
     * 警告消息
     */
    private String warnMessage;
    /**
     * 是否显示成功消息
     */
    private boolean showSuccessMessage;

    /**
     * With only a view, successMessage and defaultErrMessage stay null and success display is off,
     * so onOperateSuccess shows nothing and onOperateError shows only messages carried by the
     * result.
     */
    public AbstractFpmFormOperate(IFpmFormView view) {
        this.view = view;
        this.showSuccessMessage = false;
    }

    /**
     * Both default texts are the operation name followed by a localized suffix. For a name X,
     * success reads X plus the "成功" resource and failure reads X plus the "失败" resource. Success
     * display is on.
     */
    public AbstractFpmFormOperate(IFpmFormView view, String operateName) {
        this.view = view;
        this.operateName = operateName;
        this.successMessage = String.join("", operateName, ResManager.loadKDString("成功", "AbstractFpmFormOperate_0", "tmc-fpm-business"));
        this.defaultErrMessage = String.join("", operateName, ResManager.loadKDString("失败", "AbstractFpmFormOperate_1", "tmc-fpm-business"));
        this.showSuccessMessage = true;
    }

    /**
     * Same defaults as the two-argument constructor, but the caller decides whether success is
     * shown; the Boolean is auto-unboxed, so it must not be null.
     */
    public AbstractFpmFormOperate(IFpmFormView view, String operateName, Boolean showSuccessMessage) {
        this.view = view;
        this.operateName = operateName;
        this.successMessage = String.join("", operateName, ResManager.loadKDString("成功", "AbstractFpmFormOperate_2", "tmc-fpm-business"));
        this.defaultErrMessage = String.join("", operateName, ResManager.loadKDString("失败", "AbstractFpmFormOperate_3", "tmc-fpm-business"));
        this.showSuccessMessage = showSuccessMessage;
    }

    public boolean isShowSuccessMessage() {
        return showSuccessMessage;
    }

    public void setShowSuccessMessage(boolean showSuccessMessage) {
        this.showSuccessMessage = showSuccessMessage;
    }

    public String getOperateName() {
        return operateName;
    }

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public void setSuccessMessage(String successMessage) {
        // Supplying a success text also switches display on, so a view-only instance shows it
        // afterwards.
        this.showSuccessMessage = Boolean.TRUE;
        this.successMessage = successMessage;
    }

    public String getWarnMessage() {
        return warnMessage;
    }

    public void setWarnMessage(String warnMessage) {
        // Setting a warning switches success display off; onOperateWarn itself reads the warning
        // from the result, not from this field.
        this.showSuccessMessage = Boolean.FALSE;
        this.warnMessage = warnMessage;
    }

    @Override
    public void onOperateSuccess(FpmOperateResult<T> result) {
        // A non-empty success text on the result overrides the default and is stored in the field,
        // so it persists for later calls on the same instance.
        successMessage = EmptyUtil.isNoEmpty(result.getSuccessMessage()) ? result.getSuccessMessage() : successMessage;
        // The null check covers the view-only constructor, which never sets successMessage.
        if(successMessage != null && showSuccessMessage){
            view.showSuccessMessage(successMessage);
        }
    }

    @Override
    public void onOperateError(FpmOperateResult<T> result) {
        List<String> messageList = result.getMessageList();
        // Messages carried by the result take precedence; the default "X失败" text is used only when
        // the result has none, and nothing is shown if both are absent.
        if(messageList != null && messageList.size() > 0){
            view.showErrMessage(result.getMessageList());
        }else if(defaultErrMessage != null){
            view.showErrMessage(Collections.singletonList(defaultErrMessage));
        }
    }

    @Override
    public void onOperateWarn(FpmOperateResult<T> result) {
        String warnMessage = result.getWarnMessage();
        // Null or empty warnings are skipped, so a result without a warning produces no dialog.
        if(EmptyUtil.isNoEmpty(warnMessage)){
            view.showWarnMessage(warnMessage);
        }
    }

    /**
     * Empty hook that subclasses may override; this class gives it no behaviour.
     */
    @Override
    public void afterDoThings(FpmOperateResult<T> result) {

    }

}
