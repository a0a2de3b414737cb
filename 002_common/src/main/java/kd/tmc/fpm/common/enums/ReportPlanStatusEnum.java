/*
 * Lists the preparation plan states (ineffective, effective, reporting, sent back) with letter
 * codes A to D and their localized labels.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 编制方案状态
 *
 */
public enum ReportPlanStatusEnum {

	INEFFECTIVE(new MultiLangEnumBridge("未生效","ReportPlanStatusEnum_0", "tmc-fpm-common"),"A"),	//未生效
	EFFECTIVE(new MultiLangEnumBridge("已生效","ReportPlanStatusEnum_1", "tmc-fpm-common"),"B"),	//已生效	
	REPORTING(new MultiLangEnumBridge("上报中","ReportPlanStatusEnum_2", "tmc-fpm-common"),"C"),	//上报中
	BEBACK(new MultiLangEnumBridge("被打回","ReportPlanStatusEnum_3", "tmc-fpm-common"),"D"),	//被打回	
	;

	private MultiLangEnumBridge bridge = null;
	/**
	 * Single-letter code; getName(String) requires an exact match.
	 */
	private String value;

	private ReportPlanStatusEnum(MultiLangEnumBridge bridge, String value) {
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
	 * Returns the label for a code, or null when none matches: "D" yields the BEBACK label and "E"
	 * yields null.
	 */
	public static String getName(String value) {
		if (value == null) {
			return null;
		}
		for (ReportPlanStatusEnum se : ReportPlanStatusEnum.values()) {
			if (value.equals(se.getValue())) {
				return se.getName();
			}
		}
		return null;
	}
	
}
