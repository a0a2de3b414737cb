/*
 * Two smart value-fetch settings of a template, each stored as a lower-case number.
 */
package kd.tmc.fpm.business.domain.enums;

public enum TemplateSmartGetValSetType {
	FILLPLANAMT("fillplanamt"), // 填报计划额度
	REFERENCEVAL("referenceval"); // 引用参考值;
	
	private String number;
	
	private TemplateSmartGetValSetType(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
	
	/**
	 * The match ignores case, so "FillPlanAmt" yields FILLPLANAMT. Unknown numbers give null, and
	 * a null number throws NullPointerException at the equalsIgnoreCase call.
	 */
	public static TemplateSmartGetValSetType getByNumber(String number) {
		for (TemplateSmartGetValSetType mt : TemplateSmartGetValSetType.values()) {
            if (number.equalsIgnoreCase(mt.getNumber())) {
                return mt;
            }
        }
        return null;
	}
}
