/*
 * Shortens strings to a maximum length, preferring to cut at a delimiter boundary, and turns
 * arbitrary values into trimmed strings with null read as empty.
 */
package kd.tmc.fpm.common.helper;

import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;

public class StringHelper {

    private static final String[] DELIMITERS = {";",",", "_", " ", "-"};

    public static String subString(String str, int maxLength) {
        return subString(str, maxLength, DELIMITERS);
    }

    /**
     * Tries the delimiters in order and keeps whole pieces while they fit, dropping the trailing
     * delimiter. Example: "abc;de;f" with maxLength 5 keeps "abc;", then 4+2>5, so it returns
     * "abc". Because split takes a regex, each delimiter is read as a pattern.
     */
    public static String subString(String str, int maxLength, String... delimiters) {
        if (StringUtils.isBlank(str)) {
            return str;
        }
        if (str.length() > maxLength) {
            for (String delimiter : delimiters) {
                String[] split = str.split(delimiter);
                if (split.length == 1) continue;
                else {
                    StringBuilder sb = new StringBuilder();
                    for (String sn : split) {
                        if (sb.length() + sn.length() > maxLength) {
                            // 首段已超长时无可截取的分隔段，改用下一个分隔符
                            if (sb.length() == 0) {
                                break;
                            }
                            sb.delete(sb.length() - delimiter.length(), sb.length());
                            return sb.toString();
                        }
                        sb.append(sn).append(delimiter);
                    }

                }
            }
            // Reached when no delimiter splits the string or each one's first piece is already too
            // long.
            return str.substring(0, maxLength);
        }
        return str;
    }

    public static Object trimIfString(Object obj) {
        if (Objects.isNull(obj)) {
            return "";
        }
        if (String.class.isInstance(obj)) {
            String str = (String) obj;
            return str.trim();
        }
        return obj;
    }

    /**
     * null yields "", and non-strings use their own toString.
     */
    public static String getStringValue(Object value) {
        return trimIfString(value).toString();
    }

}
