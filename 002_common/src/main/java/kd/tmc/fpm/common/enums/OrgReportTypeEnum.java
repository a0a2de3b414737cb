/*
 * Defines the reporting types with the same seven codes, D through Y, as OrgReportTypeCycleEnum,
 * each with a localized label. Only code-to-label conversion is offered, with no lookup that
 * returns the constant.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 上报类型
 *
 */
public enum OrgReportTypeEnum {
	DAY(new MultiLangEnumBridge("日", "OrgReportTypeEnum_0", "tmc-fpm-common"),"D"),//上报类型按日
	WEEK(new MultiLangEnumBridge("周", "OrgReportTypeEnum_1", "tmc-fpm-common"),"MW"),//上报类型按周
	TEN(new MultiLangEnumBridge("旬", "OrgReportTypeEnum_2", "tmc-fpm-common"),"TD"),//上报类型按旬
	MONTH(new MultiLangEnumBridge("月", "OrgReportTypeEnum_3", "tmc-fpm-common"),"M"),//上报类型按月
	QUARTER(new MultiLangEnumBridge("季", "OrgReportTypeEnum_4", "tmc-fpm-common"),"Q"),//上报类型按季
	HALFYEAR(new MultiLangEnumBridge("半年", "OrgReportTypeEnum_5", "tmc-fpm-common"),"HY"),//上报类型按半年
	YEAR(new MultiLangEnumBridge("年", "OrgReportTypeEnum_6", "tmc-fpm-common"),"Y")//上报类型按年
	;
	
	/**
	 * Resolved on each getName call, so the label follows the current language.
	 */
	private MultiLangEnumBridge bridge = null;
	private String value;

	private OrgReportTypeEnum(MultiLangEnumBridge bridge, String value) {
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
	 * Linear scan over values(); a null or unmatched code returns null, and "TD" yields the TEN
	 * label.
	 */
	public static String getName(String value) {
		if (value == null) {
			return null;
		}
		for (OrgReportTypeEnum se : OrgReportTypeEnum.values()) {
			if (value.equals(se.getValue())) {
				return se.getName();
			}
		}
		return null;
	}

}
