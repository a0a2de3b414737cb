/*
 * Lists the reporting cycles from day to year, each pairing a localized label from
 * MultiLangEnumBridge with a short stored code. The code lookups scan values() in order. The two
 * list helpers depend on the declaration order, which runs from the shortest cycle to the longest,
 * to collect every cycle on one side of a given cycle.
 */
package kd.tmc.fpm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum OrgReportTypeCycleEnum {

	DAY(new MultiLangEnumBridge("日", "OrgReportTypeCycleEnum_0", "tmc-fpm-common"),"D"),//日
	WEEK(new MultiLangEnumBridge("周", "OrgReportTypeCycleEnum_1", "tmc-fpm-common"),"MW"),//周
	TEN(new MultiLangEnumBridge("旬", "OrgReportTypeCycleEnum_2", "tmc-fpm-common"),"TD"),//旬
	MONTH(new MultiLangEnumBridge("月", "OrgReportTypeCycleEnum_3", "tmc-fpm-common"),"M"),//月
	QUARTER(new MultiLangEnumBridge("季", "OrgReportTypeCycleEnum_4", "tmc-fpm-common"),"Q"),//季
	HALFYEAR(new MultiLangEnumBridge("半年", "OrgReportTypeCycleEnum_5", "tmc-fpm-common"),"HY"),//半年
	YEAR(new MultiLangEnumBridge("年", "OrgReportTypeCycleEnum_6", "tmc-fpm-common"),"Y"),//年
	;
	
	/**
	 * Supplies the label, which getName resolves on every call rather than caching the text.
	 */
	private MultiLangEnumBridge bridge = null;
	/**
	 * Code matched by both static lookups; the codes are distinct, so at most one constant
	 * matches.
	 */
	private String value;

	private OrgReportTypeCycleEnum(MultiLangEnumBridge bridge, String value) {
		this.value = value;
		this.bridge = bridge;
	}
	
	public String getValue() {
		return value;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	/**
	 * A null or unmatched code returns null: "MW" gives the WEEK label and "W" gives null.
	 */
	public static String getName(String value) {
		if (value == null) {
			return null;
		}
		for (OrgReportTypeCycleEnum se : OrgReportTypeCycleEnum.values()) {
			if (value.equals(se.getValue())) {
				return se.getName();
			}
		}
		return null;
	}
	
	/**
	 * Uses the same scan but returns the constant, so a stored code can be fed into the list
	 * helpers.
	 */
	public static OrgReportTypeCycleEnum getByNumber(String value) {
		if (value == null) {
			return null;
		}
		for (OrgReportTypeCycleEnum se : OrgReportTypeCycleEnum.values()) {
			if (value.equals(se.getValue())) {
				return se;
			}
		}
		return null;
	}
	
	
	/**
	 * 返回高频周期
	 */
	public static List<OrgReportTypeCycleEnum> getHighFrequencyCycle(OrgReportTypeCycleEnum cycleEnum){
		// The cases omit break on purpose: entry starts at the given cycle and falls through every
		// later case, collecting the longer cycles in order. MONTH gives QUARTER, HALFYEAR, YEAR,
		// and DAY gives all six, which the capacity of 6 fits. YEAR matches no case and yields an
		// empty list. A null argument throws NullPointerException at the switch.
		List<OrgReportTypeCycleEnum> result =new ArrayList<>(6);
		switch (cycleEnum) {
		case DAY:
			result.add(WEEK);
		case WEEK:
			result.add(TEN);
		case TEN:
			result.add(MONTH);
		case MONTH:
			result.add(QUARTER);
		case QUARTER:
			result.add(HALFYEAR);
		case HALFYEAR:
			result.add(YEAR);
		default:
			break;
		}
		return result;
	}
	
	/**
	 * 返回低频周期
	 */
	public static List<OrgReportTypeCycleEnum> getLowFrequencyCycle(OrgReportTypeCycleEnum cycleEnum){
		// Falls through toward shorter cycles instead: QUARTER gives MONTH, TEN, WEEK, DAY, and
		// YEAR gives six entries. DAY yields an empty list, and null throws.
		List<OrgReportTypeCycleEnum> result =new ArrayList<>(6);
		switch (cycleEnum) {
		case YEAR:
			result.add(HALFYEAR);
		case HALFYEAR:
			result.add(QUARTER);
		case QUARTER:
			result.add(MONTH);
		case MONTH:
			result.add(TEN);
		case TEN:
			result.add(WEEK);
		case WEEK:
			result.add(DAY);
		default:
			break;
		}
		return result;
	}
	
}
