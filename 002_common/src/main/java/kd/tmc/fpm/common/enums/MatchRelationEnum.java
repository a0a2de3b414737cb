/*
 * Defines the two relations a match condition can use, equal and fuzzy match, each with a stored
 * keyword and a label bridge. Two static helpers turn a keyword into the constant or into its
 * display text.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum MatchRelationEnum {

	// 等于
	EQUAL("equal", new MultiLangEnumBridge("等于", "MatchRelationEnum_0", "tmc-fpm-common")),

	// 模糊匹配
	LIKE("like", new MultiLangEnumBridge("模糊匹配", "MatchRelationEnum_1", "tmc-fpm-common"));

	private String relation;

	private MultiLangEnumBridge name;

	MatchRelationEnum(String relation, MultiLangEnumBridge name) {
		this.relation = relation;
		this.name = name;
	}

	public String getRelation() {
		return relation;
	}

	public MultiLangEnumBridge getName() {
		return name;
	}

	/**
	 * Static overload that shares the instance getter's name. It takes a keyword and returns the
	 * constant; null or unknown keywords give null, because equals is called on the constant's
	 * non-null keyword.
	 */
	public static MatchRelationEnum getRelation(String relation) {
		MatchRelationEnum[] values = MatchRelationEnum.values();
		for (MatchRelationEnum value : values) {
			if (value.getRelation().equals(relation)){
				return value;
			}
		}
		return null;
	}

	public static String getDescName(String relation) {
		MatchRelationEnum[] values = MatchRelationEnum.values();
		for (MatchRelationEnum value : values) {
			if (value.getRelation().equals(relation)){
				return value.getName().loadKDString();
			}
		}
		// Unlike getRelation, an unknown or null keyword gives an empty string here, so the result
		// can go straight into display text.
		return "";
	}
}
