package kd.bos.logging;

/**
 * Stand-in for the host platform's logger interface. Messages may carry "{}" placeholders
 * that are filled from the arguments in order; a trailing Throwable prints its stack trace.
 */
public interface Log {

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    void debug(String msg);

    void debug(String format, Object... args);

    void info(String msg);

    void info(String format, Object... args);

    void info(String msg, Throwable t);

    void warn(String msg);

    void warn(String format, Object... args);

    void warn(String msg, Throwable t);

    void warn(Throwable t);

    void error(String msg);

    void error(String format, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
