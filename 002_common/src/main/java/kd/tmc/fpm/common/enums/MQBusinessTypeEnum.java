/*
 * Names the three business types carried by MQ messages, each with a lower-case string value and a
 * multilingual label resolved by getName.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum MQBusinessTypeEnum {
	FPM_SUMPLAN_SUM(new MultiLangEnumBridge("资金计划汇总编报", "MQBusinessTypeEnum_0", "tmc-fpm-common"), "fpm_sumplan_sum"),
	GEN_REPORT(new MultiLangEnumBridge("生成计划单据", "MQBusinessTypeEnum_1", "tmc-fpm-common"), "gen_report"),
	SUM_OFFSETAMT(new MultiLangEnumBridge("生成抵销金额", "MQBusinessTypeEnum_2", "tmc-fpm-common"), "sum_offsetamt");

	private MultiLangEnumBridge name = null;
	private String value = null;

	MQBusinessTypeEnum(MultiLangEnumBridge name, String value){
		this.name = name;
		this.value = value;
	}
	public String getName() {
		// Loads the localized text through the bridge's loadKDString on each call rather than
		// caching it.
		return name.loadKDString();
	}
	public String getValue() {
		return value;
	}

}
