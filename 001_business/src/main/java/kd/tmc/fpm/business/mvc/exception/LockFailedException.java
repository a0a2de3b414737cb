/*
 * A deprecated business exception for a failed lock, carrying only a message.
 */
package kd.tmc.fpm.business.mvc.exception;

import kd.bos.exception.KDBizException;

/**
 * 加锁失败异常
 */
@Deprecated
public class LockFailedException extends KDBizException {

    public LockFailedException(String message) {
        super(message);
    }

}
