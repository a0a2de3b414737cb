/*
 * Classifies report sheets as main, child or memo tables, using the string codes 0, 1 and 2.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 填报表堆类型
 *
 */
public enum ReportTypeEnum {

	MAINTABLE(new MultiLangEnumBridge("主表", "ReportTypeEnum_0", "tmc-fpm-common"),"0"),
	SONTABLE(new MultiLangEnumBridge("子表", "ReportTypeEnum_1", "tmc-fpm-common"),"1"),
	REFERENCETABLE(new MultiLangEnumBridge("备查表", "ReportTypeEnum_2", "tmc-fpm-common"),"2");

	private MultiLangEnumBridge name;
	private String value;

	private ReportTypeEnum(MultiLangEnumBridge name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Loads the localized label. The code is read separately through getValue, and this enum
	 * offers no lookup by code.
	 */
	public String getNameStr() {
		return name.loadKDString();
	}

	public String getValue() {
		return value;
	} 
	
}
