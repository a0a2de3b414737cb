/*
 * Lists five modes for handling differences in internal offset rules, each exposing a PascalCase
 * string through getValue, e.g. FULLOFFSET gives "FullOffset".
 */
package kd.tmc.fpm.common.enums;

public enum InternalCancelRuleDiffProcessModeEnum {

	BIG("Big"),
	SMALL("Small"),
	FULLOFFSET("FullOffset"),
	INFLOWDIFF("InflowDiff"),
	OUTFLOWDIFF("OutflowDiff");
	private String value;

	InternalCancelRuleDiffProcessModeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
