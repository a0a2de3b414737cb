/*
 * Describes two ways of filling template values automatically, each coded by a lowercase string
 * with a localized label, and offers lookups from a stored code to either the label or the
 * constant.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum TemplateSmartGetValSetEnum {

	FILLPLANAMT(new MultiLangEnumBridge("直接填充计划数", "TemplateSmartGetValSetEnum_0", "tmc-fpm-common"), "fillplanamt"),
	REFERENCEVAL(new MultiLangEnumBridge("单列计划填报参考值", "TemplateSmartGetValSetEnum_1", "tmc-fpm-common"), "referenceval");

	private MultiLangEnumBridge bridge = null;
	private String value;


	TemplateSmartGetValSetEnum(MultiLangEnumBridge v, String value) {
		this.value = value;
		this.bridge = v;
	}

	public String getValue() {
		return this.value;
	}

	public String getName() {
		return this.bridge.loadKDString();
	}

	/**
	 * Scans the constants in order; a null or unmatched code returns null, and a match returns the
	 * label loaded through the bridge.
	 */
	public static String getName(String value) {
		if (value == null) {
			return null;
		}
		for (TemplateSmartGetValSetEnum se : TemplateSmartGetValSetEnum.values()) {
			if (value.equals(se.getValue())) {
				return se.getName();
			}
		}
		return null;
	}

	/**
	 * Uses the same matching as getName but returns the constant, for example "referenceval"
	 * yields REFERENCEVAL.
	 */
	public static TemplateSmartGetValSetEnum get(String value){
		if(value == null){
			return null;
		}
		for (TemplateSmartGetValSetEnum se : TemplateSmartGetValSetEnum.values()) {
			if (value.equals(se.getValue())) {
				return se;
			}
		}
		return null;
	}
}
