/*
 * Lists the two inspection types, execution-record and execution-consistency. Each has a stored
 * value equal to its constant name and a multilingual label bridge.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @description: 巡检类型
 */
public enum InspectionTypeEnum {
	EXEC_RECORD_INSPECTION("EXEC_RECORD_INSPECTION", new MultiLangEnumBridge("执行记录巡检", "InspectionTypeEnum_0", "tmc-fpm-common")),
	EXEC_CONSISTENCY_INSPECTION("EXEC_CONSISTENCY_INSPECTION", new MultiLangEnumBridge("执行额度一致性巡检", "InspectionTypeEnum_1", "tmc-fpm-common"));

	private String value;
	private MultiLangEnumBridge bridge;

	InspectionTypeEnum(String value, MultiLangEnumBridge bridge) {
		this.value = value;
		this.bridge = bridge;
	}

	public String getValue() {
		return value;
	}

	public MultiLangEnumBridge getBridge() {
		return bridge;
	}

	public String getName() {
		return bridge.getDescription();
	}

	public static InspectionTypeEnum getByValue(String value) {
		if (value == null) {
			return null;
		}
		for (InspectionTypeEnum inspectionTypeEnum : InspectionTypeEnum.values()) {
			// Exact, case-sensitive match on the stored value; null input and unmatched values
			// both return null.
			if (inspectionTypeEnum.getValue().equals(value)) {
				return inspectionTypeEnum;
			}
		}
		return null;
	}
}
