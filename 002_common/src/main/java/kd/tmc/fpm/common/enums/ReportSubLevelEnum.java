/*
 * Defines how deep reported detail goes, from level two and below through level six and below.
 * Each code equals the constant's own name, and the lookups turn a code into either a label or the
 * constant.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 上报明细层级
 *
 */
public enum ReportSubLevelEnum {
	
	TWO_AND_BELOW(new MultiLangEnumBridge("2级及以下","ReportSubLevelEnum_0", "tmc-fpm-common"),"TWO_AND_BELOW"),
	THREE_AND_BELOW(new MultiLangEnumBridge("3级及以下", "ReportSubLevelEnum_1", "tmc-fpm-common"),"THREE_AND_BELOW"),
	FOUR_AND_BELOW(new MultiLangEnumBridge("4级及以下", "ReportSubLevelEnum_2", "tmc-fpm-common"),"FOUR_AND_BELOW"),
	FIVE_AND_BELOW(new MultiLangEnumBridge("5级及以下", "ReportSubLevelEnum_3", "tmc-fpm-common"),"FIVE_AND_BELOW"),
	SIX_AND_BELOW(new MultiLangEnumBridge("6级及以下", "ReportSubLevelEnum_4", "tmc-fpm-common"),"SIX_AND_BELOW"),
	;
	
	private MultiLangEnumBridge bridge = null;
	private String value;

	private ReportSubLevelEnum(MultiLangEnumBridge bridge, String value) {
		this.value = value;
		this.bridge = bridge;
	}
	
	public String getValue() {
		return value;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	/**
	 * Returns null for null or unknown codes; "FOUR_AND_BELOW" gives that constant's label.
	 */
	public static String getName(String value) {
		if (value == null) {
			return null;
		}
		for (ReportSubLevelEnum se : ReportSubLevelEnum.values()) {
			if (value.equals(se.getValue())) {
				return se.getName();
			}
		}
		return null;
	}
	
	/**
	 * Uses the same scan but returns the constant. Because each code equals name(), this acts like
	 * valueOf, except that an unknown code gives null instead of throwing
	 * IllegalArgumentException.
	 */
	public static ReportSubLevelEnum get(String value) {
		if (value == null) {
			return null;
		}
		for (ReportSubLevelEnum se : ReportSubLevelEnum.values()) {
			if (value.equals(se.getValue())) {
				return se;
			}
		}
		return null;
	}
	
}
