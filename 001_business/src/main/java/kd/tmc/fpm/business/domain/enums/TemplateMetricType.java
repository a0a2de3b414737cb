/*
 * Catalogues template metric kinds, each with a code, a multi-language name and an integer
 * sequence. Every code equals its constant's name, and getNumber returns that same code. The
 * sequence is set per constant rather than taken from ordinal(). It runs 0 to 3, then 5 to 11,
 * then 99 for CUSTOM, so sorting by getSeq follows declaration order with those gaps.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum TemplateMetricType implements ITypeEnum {
	PLANREFERENCEAMT("PLANREFERENCEAMT", new MultiLangEnumBridge("计划参考值","TemplateMetricType_0","tmc-fpm-business"), 0),
	PLANAMT("PLANAMT", new MultiLangEnumBridge("计划额度","TemplateMetricType_1","tmc-fpm-business"), 1),
	LOCKAMT("LOCKAMT", new MultiLangEnumBridge("预占用额度","TemplateMetricType_2","tmc-fpm-business"), 2),
	ACTMAT("ACTMAT", new MultiLangEnumBridge("已执行额度","TemplateMetricType_3","tmc-fpm-business"), 3),
	REPORTPLANAMT("REPORTPLANAMT", new MultiLangEnumBridge("上报额度","TemplateMetricType_4","tmc-fpm-business"), 5),
	ORIGINALPLANAMT("ORIGINALPLANAMT", new MultiLangEnumBridge("核定额度","TemplateMetricType_5","tmc-fpm-business"), 6),
	ADJUSTAMT("ADJUSTAMT", new MultiLangEnumBridge("本期调整额度","TemplateMetricType_6","tmc-fpm-business"), 7),
	AVAILABLEAMT("AVAILABLEAMT", new MultiLangEnumBridge("可用额度","TemplateMetricType_7","tmc-fpm-business"), 8),
	EXECUTEAMT("EXECUTEAMT", new MultiLangEnumBridge("执行差额","TemplateMetricType_8","tmc-fpm-business"), 9),
	EXECUTEPERCENT("EXECUTEPERCENT", new MultiLangEnumBridge("执行率","TemplateMetricType_9","tmc-fpm-business"), 10),
	DEVIATIONPERCENT("DEVIATIONPERCENT", new MultiLangEnumBridge("偏差率","TemplateMetricType_10","tmc-fpm-business"), 11),
	CUSTOM("CUSTOM", new MultiLangEnumBridge("自定义","TemplateMetricType_11","tmc-fpm-business"), 99),
	;
	
	private String code;
	/**
	 * Ordering key that departs from ordinal() from REPORTPLANAMT on. For example, REPORTPLANAMT
	 * has ordinal 4 but seq 5.
	 */
	private int seq;
	private MultiLangEnumBridge name;

	TemplateMetricType(String code, MultiLangEnumBridge name, int seq) {
		this.code = code;
		this.name = name;
		this.seq = seq;
	}
	
	public String getCode() {
		return code;
	}

	public String getName() {
		return name.getDescription();
	}

	public int getSeq() {
		return seq;
	}

	/**
	 * Returns the same string as getCode, so either getter can be compared with stored codes.
	 */
	@Override
	public String getNumber() {
		return this.code;
	}
}
