/*
 * The message is the error code's text, passed to String.format only when arguments exist; string
 * constructors wrap it in an empty-code ErrorCode.
 */
package kd.bos.exception;

/**
 * Stand-in for the host platform's base runtime exception: carries an error code whose
 * message (formatted with the arguments, if any) is the exception's message.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
        this.args = new Object[0];
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
        this.args = args;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = new ErrorCode("", message);
        this.args = new Object[0];
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        if (errorCode == null) {
            return null;
        }
        String msg = errorCode.getMessage();
        if (msg != null && args != null && args.length > 0) {
            return String.format(msg, args);
        }
        return msg;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
