/*
 * Lists four reference positions of a template, each with a lower-case number and a multi-language
 * name. Lookups by number return either the name or the constant. getByTemplateReferencePosType
 * translates a position into the matching TemplateMetricType.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum TemplateReferencePosType {
	
	PLANAMT(new MultiLangEnumBridge("计划数","TemplateReferencePosType_0","tmc-fpm-business"), "planamt"),    //计划数
	ACTMAT(new MultiLangEnumBridge("执行数","TemplateReferencePosType_1","tmc-fpm-business"), "actmat"),    //执行数
	BANLANCE(new MultiLangEnumBridge("执行差额","TemplateReferencePosType_2","tmc-fpm-business"), "banlance"),  //执行差额
	AVLIABLEBANLANCE(new MultiLangEnumBridge("可用余额","TemplateReferencePosType_3","tmc-fpm-business"), "avliablebanlance"); //可用余额

	private MultiLangEnumBridge bridge = null;

	private String number;
	
	TemplateReferencePosType(MultiLangEnumBridge bridge, String value) {
		this.number = value;
		this.bridge = bridge;
	}
	
	public String getNumber() {
		return number;
	}
	
	public String getName() {
		return bridge.loadKDString();
	}

	/**
	 * A null value returns null before the scan. An unmatched value such as "PLANAMT" also returns
	 * null, because the match is case-sensitive.
	 */
	public static String getName(String value) {
		if (value == null) {
			return null;
		}
		for (TemplateReferencePosType se : values()) {
			if (value.equals(se.getNumber())) {
				return se.getName();
			}
		}
		return null;
	}
	
	public static TemplateReferencePosType getByNumber(String value) {
		if (value == null) {
			return null;
		}
		for (TemplateReferencePosType se : values()) {
			if (value.equals(se.getNumber())) {
				return se;
			}
		}
		return null;
	}
	
	/**
	 * Two positions map to metrics with different names: BANLANCE to EXECUTEAMT and
	 * AVLIABLEBANLANCE to AVAILABLEAMT. A null type throws NullPointerException in the switch. The
	 * default branch is reached by no current constant.
	 */
	public static TemplateMetricType getByTemplateReferencePosType(TemplateReferencePosType type) {
		switch (type) {
		case ACTMAT:
			return TemplateMetricType.ACTMAT;
		case PLANAMT:
			return TemplateMetricType.PLANAMT;
		case BANLANCE:
			return TemplateMetricType.EXECUTEAMT;
		case AVLIABLEBANLANCE:
			return TemplateMetricType.AVAILABLEAMT;
		default:
			return null;
		}
	}
}
