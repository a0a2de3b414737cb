/*
 * Gives upgrade steps default hooks, and updateData does nothing until it is overridden.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public interface IUpgradeService {

    /**
     * 执行升级类
     */
    default void updateData() {};

    /**
     * 处理升级过程中发生的异常
     */
    default void handleException(Exception e, List<String> errorMsgList) {
        // By default wraps the exception and its message in a KDBizException and rethrows it,
        // adding nothing to errorMsgList.
        throw new KDBizException(e, new ErrorCode("", e.getMessage()));
    }
}
