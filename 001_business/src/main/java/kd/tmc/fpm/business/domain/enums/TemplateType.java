/*
 * Template row type, fixed or detail, stored as a three-letter number.
 */
package kd.tmc.fpm.business.domain.enums;

public enum TemplateType {
	FIXED("FIX"), // 固定行
	DETAIL("DET"); // 明细行;
	
	private String number;
	
	private TemplateType(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
	
	/**
	 * The lookup ignores case, so "det" returns DETAIL. An unknown number returns null, and null
	 * throws NullPointerException.
	 */
	public static TemplateType getByNumber(String number) {
		for (TemplateType mt : TemplateType.values()) {
            if (number.equalsIgnoreCase(mt.getNumber())) {
                return mt;
            }
        }
        return null;
	}
	
	public boolean isDetail() {
		return this == DETAIL;
	}
}
