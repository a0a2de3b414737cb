/*
 * Holds the two period control strategies, each a stored code string paired with its localized
 * label bridge.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 期间控制策略
 *
 */
public enum PeriodControlStrategyEnum {
	CURRENT_CONTROL("CurrentControl", new MultiLangEnumBridge("当期控制", "PeriodControlStrategyEnum_0", "tmc-fpm-common")),
	DETAIL_PERIOD_CONTROL("DetailPeriodControl", new MultiLangEnumBridge("按明细期间控制", "PeriodControlStrategyEnum_1", "tmc-fpm-common")),
	;
	
	private String value;
	private MultiLangEnumBridge name;

	private PeriodControlStrategyEnum(String value, MultiLangEnumBridge name) {
		this.value = value;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Returns the bridge itself, not text, so callers must load the string from it.
	 */
	public MultiLangEnumBridge getName() {
		return name;
	}
	
	
}
