/*
 * Maps the two summary report states to the lowercase strings that getNumber returns: sum and
 * cancel.
 */
package kd.tmc.fpm.common.enums;

/**
 * 汇总上报状态
 */

public enum SunReportSumStatusEnum {
	/**
	 * 已汇总
	 */
	SUM("sum"),
	/**
	 * 取消汇总
	 */
	CANCEL("cancel");

	private String number;


	SunReportSumStatusEnum(String number) {
		this.number = number;
	}


	public String getNumber() {
		return number;
	}

}
