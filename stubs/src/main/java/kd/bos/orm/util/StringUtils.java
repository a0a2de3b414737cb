package kd.bos.orm.util;

/**
 * Stand-in for the host platform's string helpers of the data layer.
 */
public class StringUtils {

    private StringUtils() {
    }

    /** Whether the value is null or its text is blank. */
    public static boolean isEmpty(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }
}
