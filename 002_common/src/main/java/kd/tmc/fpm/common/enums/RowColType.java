/*
 * Marks whether a dimension is placed on rows, columns or the page, keyed by lowercase codes, with
 * lookups to either the label or the constant.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 载入交互行列枚举
 *
 */
public enum RowColType {

	ROW(new MultiLangEnumBridge("行维","RowColType_0", "tmc-fpm-common"),"row"),
	COL(new MultiLangEnumBridge("列维", "RowColType_1", "tmc-fpm-common"),"col"),
	PAGE(new MultiLangEnumBridge("页面维", "RowColType_2", "tmc-fpm-common"),"page"),
	;

	private MultiLangEnumBridge bridge = null;
	private String value;

	private RowColType(MultiLangEnumBridge bridge, String value) {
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
	 * Exact, case-sensitive match; null or an unknown code such as "ROW" gives null.
	 */
	public static String getName(String value) {
		if (value == null) {
			return null;
		}
		for (RowColType se : RowColType.values()) {
			if (value.equals(se.getValue())) {
				return se.getName();
			}
		}
		return null;
	}
	
	/**
	 * Returns the constant for a code, so "page" gives PAGE; returns null when no code matches.
	 */
	public static RowColType get(String value) {
		if (value == null) {
			return null;
		}
		for (RowColType se : RowColType.values()) {
			if (value.equals(se.getValue())) {
				return se;
			}
		}
		return null;
	}
	
}
