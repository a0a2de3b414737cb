/*
 * Enumerates the plan amount versions, the effective one plus four numbered ones, mapping
 * single-letter codes A to E to localized labels.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 版本选择枚举
 *
 **/
public enum PlanAmtVersionEnum {

	EFFECTIVEVERSION(new MultiLangEnumBridge( "生效版", "PlanAmtVersionEnum_0", "tmc-fpm-common"),"A"),
	VERSION_01(new MultiLangEnumBridge( "01版", "PlanAmtVersionEnum_1", "tmc-fpm-common"),"B"),
	VERSION_02(new MultiLangEnumBridge( "02版", "PlanAmtVersionEnum_2", "tmc-fpm-common"),"C"),
	VERSION_03(new MultiLangEnumBridge( "03版", "PlanAmtVersionEnum_3", "tmc-fpm-common"),"D"),
	VERSION_04(new MultiLangEnumBridge( "04版", "PlanAmtVersionEnum_4", "tmc-fpm-common"),"E")
	;

	private MultiLangEnumBridge name;
	private String value;

	private PlanAmtVersionEnum(MultiLangEnumBridge name,String value){
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name.loadKDString();
	}

	public String getValue() {
		return value;
	}

	/**
	 * Stops at the first matching code. An unmatched code returns null, but a null code throws
	 * NullPointerException because equals is called on it. For example, "C" yields the VERSION_02
	 * label.
	 */
	public static String getNameByVal(String val) {
		PlanAmtVersionEnum[] values = PlanAmtVersionEnum.values();
		String name = null;
		for (PlanAmtVersionEnum planAmtVersionEnum : values) {
			if(val.equals(planAmtVersionEnum.getValue())){
				name=planAmtVersionEnum.getName();
				break;
			}
		}
		return name;
	}
}
