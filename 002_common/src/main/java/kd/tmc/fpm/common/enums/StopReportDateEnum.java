/*
 * Sets whether reporting stops before a period starts or before it ends. Each code equals the
 * constant's name, and lookups return either the label or the constant.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 截止上报日期枚举
 *
 */
public enum StopReportDateEnum {
	PERIOD_START_BEFORE(new MultiLangEnumBridge("期间开始日前","StopReportDateEnum_0", "tmc-fpm-common"),"PERIOD_START_BEFORE"),
	PERIOD_END_BEFORE(new MultiLangEnumBridge("期间结束日前","StopReportDateEnum_1", "tmc-fpm-common"),"PERIOD_END_BEFORE");
	
	private MultiLangEnumBridge bridge = null;
	private String value;

	private StopReportDateEnum(MultiLangEnumBridge bridge, String value) {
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
	 * Null or unmatched codes give null; "PERIOD_END_BEFORE" gives that constant's label.
	 */
	public static String getName(String value) {
		if (value == null) {
			return null;
		}
		for (StopReportDateEnum se : StopReportDateEnum.values()) {
			if (value.equals(se.getValue())) {
				return se.getName();
			}
		}
		return null;
	}
	
	/**
	 * Returns the constant, or null where valueOf would throw, such as for null or a misspelled
	 * code.
	 */
	public static StopReportDateEnum get(String value) {
		if (value == null) {
			return null;
		}
		for (StopReportDateEnum se : StopReportDateEnum.values()) {
			if (value.equals(se.getValue())) {
				return se;
			}
		}
		return null;
	}
}
