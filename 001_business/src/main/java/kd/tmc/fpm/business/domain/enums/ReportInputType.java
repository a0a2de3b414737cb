/*
 * Codes how a report value is entered (manual, formula, summary or detail manual) as the digits
 * "0" to "3".
 */
package kd.tmc.fpm.business.domain.enums;

public enum ReportInputType {

    /**
     * 手动录入
     */
    MANUAL_INPUT("0"),

    /**
     * 公式
     */
    FORMULA("1"),

    /**
     * 汇总
     */
    SUMMARY("2"),

    /**
     * 明细手动录入
     */
    DETAIL_INPUT("3");

    private String number;

    ReportInputType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static ReportInputType getByNumber(String number) {
        for (ReportInputType mt : ReportInputType.values()) {
            // Lookup by digit: "3" returns DETAIL_INPUT and "4" returns null; a null argument
            // throws NullPointerException.
            if (number.equalsIgnoreCase(mt.getNumber())) {
                return mt;
            }
        }
        return null;
    }
}
