/*
 * Lists four data entry methods (manual, formula, summary and detailed report) coded "0" to "3",
 * with localized labels read through getName.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum WaysEnum {
	/* 录入方式 */
	MANUAL_INPUT(new MultiLangEnumBridge("手工录入", "WaysEnum_0", "tmc-fpm-common"), "0"),
	FORMULA_TERM(new MultiLangEnumBridge("公式项", "WaysEnum_1", "tmc-fpm-common"), "1"),
	SUMMARY_ITEM(new MultiLangEnumBridge("汇总项", "WaysEnum_2", "tmc-fpm-common"), "2"),
	DETAILED_REPORT(new MultiLangEnumBridge("明细填报", "WaysEnum_3", "tmc-fpm-common"), "3");

	private MultiLangEnumBridge name = null;
	private String value = null;

	WaysEnum(MultiLangEnumBridge name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Loads the localized text on each call instead of caching it.
	 */
	public String getName() {
		return this.name.loadKDString();
	}

	public String getValue() {
		return this.value;
	}
}
