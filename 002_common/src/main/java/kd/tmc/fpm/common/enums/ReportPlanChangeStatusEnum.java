/*
 * Tracks whether a preparation plan is unadjusted, being adjusted or adjusted, mapping lowercase
 * code strings to localized labels.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 编制方案调整状态
 */
public enum ReportPlanChangeStatusEnum {

	UNCHANGE(new MultiLangEnumBridge("未调整","ReportPlanChangeStatusEnum_0", "tmc-fpm-common"),"unchange"),	//未调整
	CHANGING(new MultiLangEnumBridge("调整中","ReportPlanChangeStatusEnum_1", "tmc-fpm-common"),"changing"),	//调整中	
	CHANGED(new MultiLangEnumBridge("已调整","ReportPlanChangeStatusEnum_2", "tmc-fpm-common"),"changed"),	//已调整	
	;

	/**
	 * Label source, resolved on every getName call.
	 */
	private MultiLangEnumBridge bridge = null;
	private String value;

	private ReportPlanChangeStatusEnum(MultiLangEnumBridge bridge, String value) {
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
	 * Case-sensitive scan over values(). A null code returns null, as does a code such as
	 * "Changed" that differs only in case.
	 */
	public static String getName(String value) {
		if (value == null) {
			return null;
		}
		for (ReportPlanChangeStatusEnum se : ReportPlanChangeStatusEnum.values()) {
			if (value.equals(se.getValue())) {
				return se.getName();
			}
		}
		return null;
	}
	
}
