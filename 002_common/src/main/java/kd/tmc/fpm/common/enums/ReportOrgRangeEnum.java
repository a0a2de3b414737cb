/*
 * Describes which organizations take part in preparation: only the organization itself, itself
 * with all sublevels, or all sublevels alone, each keyed by a code string.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

import org.apache.commons.lang3.StringUtils;

/**
 * 参与编制组织的范围
 *
 */
public enum ReportOrgRangeEnum {
	OWN("Own",new MultiLangEnumBridge("仅自己","ReportOrgRangeEnum_0", "tmc-fpm-common")),
    OWN_AND_ALL_SUBLEVEL("OwnAndAllSubLevel",new MultiLangEnumBridge("本级及所有下级","ReportOrgRangeEnum_1", "tmc-fpm-common")),
    ALL_SUBLEVEL("AllSubLevel",new MultiLangEnumBridge("所有下级","ReportOrgRangeEnum_2", "tmc-fpm-common")),
	;

	/**
	 * Stored code compared by getEnumByCode; comparisons are exact.
	 */
	private String code;
	private MultiLangEnumBridge name;

	private ReportOrgRangeEnum(String code, MultiLangEnumBridge name){
		this.name = name;
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name.getDescription();
	}

	/**
	 * StringUtils.equals accepts null on both sides, so a null code returns null instead of
	 * throwing. Matching is case-sensitive, so "own" finds nothing.
	 */
	public static ReportOrgRangeEnum getEnumByCode(String code) {
		ReportOrgRangeEnum [] linkEntityEnums = ReportOrgRangeEnum.values();
		for(ReportOrgRangeEnum reportOrgRangeEnum: linkEntityEnums) {
			if (StringUtils.equals(reportOrgRangeEnum.getCode(), code)) {
				return reportOrgRangeEnum;
			}
		}
		return null;
	}
}
