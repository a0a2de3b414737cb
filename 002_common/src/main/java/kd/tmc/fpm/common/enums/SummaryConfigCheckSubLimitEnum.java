/*
 * Gives the two ways sublevel limits are checked in a summary configuration: summary audit only,
 * or summary plus approval of the last-level entity limit.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 汇总配置下级额度校验方式
 *
 */
public enum SummaryConfigCheckSubLimitEnum {

	ONLY_SUM_AUDIT("OnlySumAudit", new MultiLangEnumBridge("仅汇总审核", "SummaryConfigCheckSubLimitEnum_0", "tmc-fpm-common")),
	
	SUM_AND_CHECK_MAIN_LIMIT("SumAndCheckMainLimit", new MultiLangEnumBridge("汇总并核定末级主体额度", "SummaryConfigCheckSubLimitEnum_1", "tmc-fpm-common")),
	
	;

	private String value;
	private MultiLangEnumBridge name;

	private SummaryConfigCheckSubLimitEnum(String value, MultiLangEnumBridge name) {
		this.value = value;
		this.name = name;
	}
	
	/**
	 * Only the code is exposed; the label bridge held in name has no getter in this enum.
	 */
	public String getValue() {
		return value;
	}
	
}
