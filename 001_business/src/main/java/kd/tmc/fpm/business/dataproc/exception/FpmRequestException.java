/*
 * Business exception for bad request parameters that carries an error code enum and a message
 * text.
 */
package kd.tmc.fpm.business.dataproc.exception;

import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.enums.FpmErrorCodeEnum;

/**
 * description: 请求参数异常
 */

public class FpmRequestException extends KDBizException {
    private FpmErrorCodeEnum errorCodeEnum;
    private String errorMeg;

    public FpmRequestException(FpmErrorCodeEnum errorCodeEnum) {
        // The superclass gets the raw enum message, so getMessage() never shows the formatting
        // arguments; only getErrorMeg() does.
        super(errorCodeEnum.getMessage());
        this.errorCodeEnum = errorCodeEnum;
        this.errorMeg = errorCodeEnum.getMessage();
    }

    public FpmRequestException(FpmErrorCodeEnum errorCodeEnum, Object... args) {
        super(errorCodeEnum.getMessage());
        this.errorCodeEnum = errorCodeEnum;
        // Null or empty args keep the raw message; otherwise it is passed through String.format,
        // e.g. a message holding one %s with argument "org" becomes the text with "org" in its
        // place.
        if (args != null && args.length > 0) {
            this.errorMeg = String.format(errorCodeEnum.getMessage(), args);
        } else {
            this.errorMeg = errorCodeEnum.getMessage();
        }
    }

    public FpmErrorCodeEnum getErrorCodeEnum() {
        return errorCodeEnum;
    }

    public String getErrorMeg() {
        return errorMeg;
    }
}
