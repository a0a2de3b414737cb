package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.FpmErrorCodeEnum;

/**
 * api响应
 *
 */
public class FpmResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 响应码
     */
    private String code;

    /**
     * 响应描述
     */
    private String message;

    /**
     * 出参实体
     */
    private T data;

    public FpmResponse(String code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> FpmResponse<T> success(T data) {
        // The success code is hard-coded here, while isSuccess compares against
        // FpmErrorCodeEnum.SUCCESS; the two must stay equal or success() responses will report
        // failure.
        return new FpmResponse<T>("00000", null, data);
    }

    /**
     * Always carries null data, whatever T is.
     */
    public static <T> FpmResponse<T> error(String code, String errorMessage) {
        return new FpmResponse<T>(code, errorMessage, null);
    }

    /**
     * Without args the message is kept verbatim, so a literal % is safe. With args it goes through
     * String.format; for example "row %s" with 5 gives "row 5", and a format mismatch throws
     * IllegalFormatException.
     */
    public static <T> FpmResponse<T> error(String code, String errorMessage, Object... args) {
        if (args == null || args.length <= 0) {
            return new FpmResponse<T>(code, errorMessage, null);
        }
        String message = String.format(errorMessage, args);
        return new FpmResponse<T>(code, message, null);
    }

    public static <T> FpmResponse<T> error(FpmErrorCodeEnum responseCodeEnum) {
        return new FpmResponse<T>(responseCodeEnum.getCode(), responseCodeEnum.getMessage(), null);
    }

    public static <T> FpmResponse<T> build(FpmErrorCodeEnum responseCodeEnum, T data) {
        return new FpmResponse<T>(responseCodeEnum.getCode(), responseCodeEnum.getMessage(), data);
    }

    /**
     * Success is decided by the code alone; message and data are ignored, and a null code counts
     * as failure.
     */
    public boolean isSuccess() {
        return FpmErrorCodeEnum.SUCCESS.getCode().equals(this.code);
    }

    /**
     * Gets the value of code
     *
     * @return the value of code
     */
    public String getCode() {
        return code;
    }

    /**
     * Sets the code
     * <p>You can use getCode() to get the value of code</p>
     *
     * @param code code
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Gets the value of message
     *
     * @return the value of message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the message
     * <p>You can use getMessage() to get the value of message</p>
     *
     * @param message message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Gets the value of data
     *
     * @return the value of data
     */
    public T getData() {
        return data;
    }

    /**
     * Sets the data
     * <p>You can use getData() to get the value of data</p>
     *
     * @param data data
     */
    public void setData(T data) {
        this.data = data;
    }
}
