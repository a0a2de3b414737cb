/*
 * Parses a hex colour string into red, green and blue integers from 0 to 255.
 */
package kd.tmc.fpm.business.spread.export.utils;

/**
 * 颜色工具：把 "#RRGGBB"（或 "#RGB"）形式的颜色串转为 RGB 数组
 */
public class ColorUtils {

    /**
     * @param color 颜色串，例如 "#F5F5F5"
     * @return [r, g, b]，颜色串为空或不合法时返回 null
     */
    public static int[] toRGB(String color) {
        if (color == null) {
            return null;
        }
        String hex = color.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        // 简写形式 "#abc" 等同于 "#aabbcc"
        if (hex.length() == 3) {
            // Each digit is doubled, so "abc" becomes "aabbcc", which gives [170, 187, 204].
            hex = new StringBuilder().append(hex.charAt(0)).append(hex.charAt(0))
                    .append(hex.charAt(1)).append(hex.charAt(1))
                    .append(hex.charAt(2)).append(hex.charAt(2)).toString();
        }
        // Anything other than exactly six hex digits after expansion, such as "#12345" or
        // "#GGGGGG", yields null instead of a parse exception.
        if (!hex.matches("[0-9a-fA-F]{6}")) {
            return null;
        }
        return new int[]{
                Integer.parseInt(hex.substring(0, 2), 16),
                Integer.parseInt(hex.substring(2, 4), 16),
                Integer.parseInt(hex.substring(4, 6), 16)};
    }
}
