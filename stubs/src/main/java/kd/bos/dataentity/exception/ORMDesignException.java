package kd.bos.dataentity.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the host platform's error of a data access that does not fit the entity's design,
 * such as reading a field the entity does not have: an error code and its message.
 */
public class ORMDesignException extends KDException {

    private static final long serialVersionUID = 1L;

    public ORMDesignException(String code, String message) {
        super(new ErrorCode(code, message));
    }
}
