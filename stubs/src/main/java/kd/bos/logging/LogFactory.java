/*
 * Loggers write to stderr. Each call ranks its level (DEBUG 0, INFO 1, WARN 2, ERROR 3, any other
 * name as INFO) against the fpm.log.level property, which is read again on every call. It fills
 * "{}" in order and prints the stack trace of a trailing Throwable.
 */
package kd.bos.logging;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the host platform's log factory: every logger writes its lines to stderr as
 * "time LEVEL [logger] message". The lowest level printed is read from the system property
 * "fpm.log.level" (DEBUG, INFO, WARN, ERROR; default INFO).
 */
public class LogFactory {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    private static int level(String name) {
        switch (name) {
            case "DEBUG":
                return 0;
            case "WARN":
                return 2;
            case "ERROR":
                return 3;
            default:
                return 1;
        }
    }

    private static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private boolean enabled(String lvl) {
            return level(lvl) >= level(System.getProperty("fpm.log.level", "INFO").toUpperCase());
        }

        private void write(String lvl, String format, Object[] args, Throwable t) {
            if (!enabled(lvl)) {
                return;
            }
            Object[] values = args == null ? new Object[0] : args;
            Throwable thrown = t;
            if (thrown == null && values.length > 0 && values[values.length - 1] instanceof Throwable) {
                thrown = (Throwable) values[values.length - 1];
            }
            StringBuilder text = new StringBuilder();
            String pattern = String.valueOf(format);
            int argIndex = 0;
            int from = 0;
            int at;
            // With format "a {} b {}" and one argument x, the text is "a x b {}". Arguments beyond
            // the placeholders are not printed, except as a trailing Throwable's stack trace.
            while ((at = pattern.indexOf("{}", from)) >= 0 && argIndex < values.length) {
                text.append(pattern, from, at).append(values[argIndex++]);
                from = at + 2;
            }
            text.append(pattern.substring(from));
            PrintStream err = System.err;
            synchronized (err) {
                err.println(LocalDateTime.now().format(TIME) + " " + lvl + " [" + name + "] " + text);
                if (thrown != null) {
                    thrown.printStackTrace(err);
                }
            }
        }

        @Override
        public boolean isDebugEnabled() {
            return enabled("DEBUG");
        }

        @Override
        public boolean isInfoEnabled() {
            return enabled("INFO");
        }

        @Override
        public void debug(String msg) {
            write("DEBUG", msg, null, null);
        }

        @Override
        public void debug(String format, Object... args) {
            write("DEBUG", format, args, null);
        }

        @Override
        public void info(String msg) {
            write("INFO", msg, null, null);
        }

        @Override
        public void info(String format, Object... args) {
            write("INFO", format, args, null);
        }

        @Override
        public void info(String msg, Throwable t) {
            write("INFO", msg, null, t);
        }

        @Override
        public void warn(String msg) {
            write("WARN", msg, null, null);
        }

        @Override
        public void warn(String format, Object... args) {
            write("WARN", format, args, null);
        }

        @Override
        public void warn(String msg, Throwable t) {
            write("WARN", msg, null, t);
        }

        @Override
        public void warn(Throwable t) {
            write("WARN", String.valueOf(t), null, t);
        }

        @Override
        public void error(String msg) {
            write("ERROR", msg, null, null);
        }

        @Override
        public void error(String format, Object... args) {
            write("ERROR", format, args, null);
        }

        @Override
        public void error(String msg, Throwable t) {
            write("ERROR", msg, null, t);
        }

        @Override
        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), null, t);
        }
    }
}
