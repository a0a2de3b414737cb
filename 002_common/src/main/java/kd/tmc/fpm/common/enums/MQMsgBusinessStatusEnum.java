/*
 * Lists the business-processing outcomes of an MQ message: to-do, success and failure. Each has a
 * lower-case stored value and a label that getName loads on demand.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum MQMsgBusinessStatusEnum {
	TODO(new MultiLangEnumBridge("待处理", "MQMsgBusinessStatusEnum_0", "tmc-fpm-common"), "todo"),
	SUCC(new MultiLangEnumBridge("成功", "MQMsgBusinessStatusEnum_1", "tmc-fpm-common"), "succ"),
	FAIL(new MultiLangEnumBridge("失败", "MQMsgBusinessStatusEnum_2", "tmc-fpm-common"), "fail");

	private MultiLangEnumBridge name = null;
	private String value = null;
	MQMsgBusinessStatusEnum(MultiLangEnumBridge name, String value){
		this.name = name;
		this.value = value;
	}
	public String getName() {
		return name.loadKDString();
	}
	public String getValue() {
		return value;
	}

}
