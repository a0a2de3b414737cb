/*
 * Lists six delivery states of an MQ message: initialization, send, receipt, completion, send
 * failure and resend. Each has a short lower-case value and a localized label. The enum enforces
 * no transitions between states, and getName loads the label text on each call.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum MQMsgStatusEnum {
	INIT(new MultiLangEnumBridge("初始化", "MQMsgStatusEnum_0", "tmc-fpm-common"), "init"),
	SEND(new MultiLangEnumBridge("已发送", "MQMsgStatusEnum_1", "tmc-fpm-common"), "send"),
	REC(new MultiLangEnumBridge("已接收", "MQMsgStatusEnum_2", "tmc-fpm-common"), "rec"),
	FIN(new MultiLangEnumBridge("已完成", "MQMsgStatusEnum_3", "tmc-fpm-common"), "fin"),
	ERR(new MultiLangEnumBridge("发送失败", "MQMsgStatusEnum_4", "tmc-fpm-common"), "err"),
	REP(new MultiLangEnumBridge("已重发", "MQMsgStatusEnum_5", "tmc-fpm-common"), "rep");

	private MultiLangEnumBridge name = null;
	private String value = null;
	MQMsgStatusEnum(MultiLangEnumBridge name, String value){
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
