/*
 * Lists three seat positions, each coded as a digit string from "0" to "2" with a localized label,
 * and resolves a stored code back to its constant.
 */
package kd.tmc.fpm.common.enums;

import java.util.Objects;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum TemplateConsultSeatEnum {

	BEFORE(new MultiLangEnumBridge("前", "TemplateConsultSeatEnum_0", "tmc-fpm-common"), "0"),
	CENTER(new MultiLangEnumBridge("中", "TemplateConsultSeatEnum_1", "tmc-fpm-common"), "1"),
	AFTER(new MultiLangEnumBridge("后", "TemplateConsultSeatEnum_2", "tmc-fpm-common"), "2");

	private MultiLangEnumBridge bridge = null;
	private String value;

	TemplateConsultSeatEnum(MultiLangEnumBridge v, String value) {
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
	 * Compares the argument with each constant's code using Objects.equals, in declaration order;
	 * a null argument, or a code such as "3", returns null rather than throwing.
	 */
	public static TemplateConsultSeatEnum getTemplateConsultSeatEnum(String value){
		if(value == null){
			return null;
		}
		for (TemplateConsultSeatEnum se : TemplateConsultSeatEnum.values()) {
			if (Objects.equals(value, se.getValue())) {
				return se;
			}
		}
		return null;
	}
}
