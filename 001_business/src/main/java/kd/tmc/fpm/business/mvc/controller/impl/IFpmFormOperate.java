package kd.tmc.fpm.business.mvc.controller.impl;

import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * FPM表单业务操作接口定义
 *
 */
public interface IFpmFormOperate<T> {

    /**
     * 具体业务操作方法执行
     */
    FpmOperateResult<T> doOperate();

    /**
     * 处理业务操作成功的内容
     */
    void onOperateSuccess(FpmOperateResult<T> result);

    /**
     * 处理业务操作失败的内容
     */
    void onOperateError(FpmOperateResult<T> result);

    /**
     * 警告处理
     */
    void onOperateWarn(FpmOperateResult<T> result);

    /**
     * 不论成功失败，都会执行
     */
    void afterDoThings(FpmOperateResult<T> result);
}
