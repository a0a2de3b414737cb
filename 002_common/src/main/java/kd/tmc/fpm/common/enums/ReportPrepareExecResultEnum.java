/*
 * Gives the two outcomes of a preparation run, success and failure, as stored codes with localized
 * labels.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 编制准备结果
 */
public enum ReportPrepareExecResultEnum {

	SUCCESS(new MultiLangEnumBridge("成功","ReportPrepareExecResultEnum_0", "tmc-fpm-common"),"succcess"),	//成功
	FAIL(new MultiLangEnumBridge("失败","ReportPrepareExecResultEnum_1", "tmc-fpm-common"),"failure"),	//失败
	;

	private MultiLangEnumBridge bridge = null;
	private String value;

	private ReportPrepareExecResultEnum(MultiLangEnumBridge bridge, String value) {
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
	 * Returns the label of the first constant whose code equals value. Null and unmatched input
	 * return null, and "failure" gives the FAIL label.
	 */
	public static String getName(String value) {
		if (value == null) {
			return null;
		}
		for (ReportPrepareExecResultEnum se : ReportPrepareExecResultEnum.values()) {
			if (value.equals(se.getValue())) {
				return se.getName();
			}
		}
		return null;
	}
	
}
