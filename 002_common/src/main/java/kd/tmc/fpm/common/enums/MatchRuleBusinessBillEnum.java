/*
 * Lists the business bills a match rule can target: payment, agent payment and collection. Each
 * carries a code, a localized name and a bill resource key, and getEnumByCode resolves a code back
 * to its constant.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

import org.apache.commons.lang3.StringUtils;

public enum MatchRuleBusinessBillEnum {
	// 付款单
	PAYMENT_ORDER("cas_paybill",
			new MultiLangEnumBridge("付款单", "MatchRuleBusinessBillEnum_0", "tmc-fpm-common"),
			"cas_paybill"),
	// 代发单
	GENERATION_ORDER("cas_agentpaybill",
			new MultiLangEnumBridge("代发单", "MatchRuleBusinessBillEnum_1", "tmc-fpm-common"),
			"cas_agentpaybill"),
	// 收款单
	COLLECTION_ORDER("cas_recbill",
			new MultiLangEnumBridge("收款单", "MatchRuleBusinessBillEnum_2", "tmc-fpm-common"),
			"cas_recbill");
	private String code;
	private MultiLangEnumBridge name;
	/**
	 * In every constant the bill resource equals the code, e.g. "cas_paybill" for both.
	 */
	private String billResource;

	/**
	 * Parameters arrive as code, name, resource; the order in which the fields are assigned has no
	 * effect.
	 */
	MatchRuleBusinessBillEnum(String code, MultiLangEnumBridge name, String billResource) {
		this.name = name;
		this.code = code;
		this.billResource = billResource;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name.getDescription();
	}

	public String getBillResource() {
		return billResource;
	}

	public static MatchRuleBusinessBillEnum getEnumByCode(String code) {
		MatchRuleBusinessBillEnum[] businessBillEnums = MatchRuleBusinessBillEnum.values();

		for (MatchRuleBusinessBillEnum matchRuleBusinessBillEnum : businessBillEnums) {
			// The commons-lang3 StringUtils.equals is null-safe, so a null code matches nothing
			// and the method returns null, as it does for any unknown code.
			if (StringUtils.equals(matchRuleBusinessBillEnum.getCode(), code)) {
				return matchRuleBusinessBillEnum;
			}
		}
		return null;
	}
}
