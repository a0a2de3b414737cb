package kd.bos.entity.validate;

/**
 * Stand-in for the host platform's level of a validation message: a warning lets the row go on,
 * an error stops the row, a fatal error stops the whole operation.
 */
public enum ErrorLevel {
    Warning,
    Error,
    FatalError
}
