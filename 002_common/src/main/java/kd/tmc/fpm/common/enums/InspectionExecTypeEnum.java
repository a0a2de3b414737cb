/*
 * Whether an inspection runs by date or by period, coded "BY_DATE" or "BY_PERIOD", with a
 * multilingual label whose text getName returns.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum InspectionExecTypeEnum {

	// 按日期执行；按期间执行；
	BY_DATE(
			"BY_DATE",
			new MultiLangEnumBridge(
					"按日期",
					"InspectionExecType_0",
					"tmc-fpm-common"
			)
	),
	BY_PERIOD(
			"BY_PERIOD",
			new MultiLangEnumBridge(
					"按期间",
					"InspectionExecType_1",
					"tmc-fpm-common"
			)
	),

			;

	private String value;
	private MultiLangEnumBridge bridge;

	InspectionExecTypeEnum(String value, MultiLangEnumBridge bridge) {
		this.value = value;
		this.bridge = bridge;
	}

	public String getValue() {
		return this.value;
	}

	/**
	 * Reads the label through the bridge's getDescription; this enum has no getByValue lookup,
	 * unlike the other inspection enums.
	 */
	public String getName() {
		return this.bridge.getDescription();
	}

	public MultiLangEnumBridge getBridge() {
		return this.bridge;
	}
}
