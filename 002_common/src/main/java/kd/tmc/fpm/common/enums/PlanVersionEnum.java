/*
 * Declares a single version constant, the latest version with code A, plus a lookup from code to
 * constant.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 版本枚举
 * 
 *
 */

public enum PlanVersionEnum{
	NEW_VERSION(new MultiLangEnumBridge("最新版","PlanVersionEnum_0", "tmc-fpm-common"),"A"),		//最新版本
	;

	private MultiLangEnumBridge bridge = null;
	private String value;

	private PlanVersionEnum(MultiLangEnumBridge bridge, String value) {
		this.value = value;
		this.bridge = bridge;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	public String getValue() {
		return value;
	}

	/**
	 * Returns NEW_VERSION only for exactly "A"; null or any other code gives null.
	 */
	public static PlanVersionEnum get(String value) {
		if (value == null) {
			return null;
		}
		for (PlanVersionEnum se : PlanVersionEnum.values()) {
			if (value.equals(se.getValue())) {
				return se;
			}
		}
		return null;
	} 
}
