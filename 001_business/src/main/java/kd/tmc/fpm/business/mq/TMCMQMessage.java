/*
 * Serializable payload carried on the queue. mqRecordId links it to its tmc_mq_record row, and the
 * content's type depends on the business type, for example a Long or a List of Long ids.
 */
package kd.tmc.fpm.business.mq;

import java.io.Serializable;

/**
 * 发送消息体
 */
public class TMCMQMessage implements Serializable {

    /**
     * 消息记录id
     */
    private Long mqRecordId;

    /**
     * 消息内容，任意体
     */
    private Object messageContent;

    public Long getMqRecordId() {
        return mqRecordId;
    }

    public void setMqRecordId(Long mqRecordId) {
        this.mqRecordId = mqRecordId;
    }

    public Object getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(Object messageContent) {
        this.messageContent = messageContent;
    }
}
