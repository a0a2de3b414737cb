/*
 * Names the two ways a preparation plan is started, plan preparation and summary preparation, each
 * with a lowercase code.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 编制方案发起类型
 *
 */
public enum ReportPlanTypeEnum {

	REPORTPLAN(new MultiLangEnumBridge("计划编制", "ReportPlanTypeEnum_0", "tmc-fpm-common"),"reportplan"),
	SUMPLAN(new MultiLangEnumBridge("汇总编制", "ReportPlanTypeEnum_1", "tmc-fpm-common"),"sumplan"),
	;

	private MultiLangEnumBridge name;
	private String value;

	private ReportPlanTypeEnum(MultiLangEnumBridge name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Loads the localized label on each call; this enum has no reverse lookup from code.
	 */
	public String getNameStr() {
		return name.loadKDString();
	}

	public String getValue() {
		return value;
	} 
	
}
