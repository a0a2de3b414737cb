/*
 * Mutable serializable holder for an app id, a topic name, an untyped content object and a
 * business type enum, each read and written through a plain getter and setter with no validation,
 * so any field may stay null.
 */
package kd.tmc.fpm.business.mq;

import java.io.Serializable;

import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;

public class TMCMQSendDTO implements Serializable {

    private String appId;

    private String topicName;

    /**
     * Typed as Object, so Java serialization of this holder succeeds only when the assigned
     * content is itself serializable.
     */
    private Object msgContent;

    private MQBusinessTypeEnum businessType;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public Object getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(Object msgContent) {
        this.msgContent = msgContent;
    }

    public MQBusinessTypeEnum getBusinessType() {
        return businessType;
    }

    public void setBusinessType(MQBusinessTypeEnum businessType) {
        this.businessType = businessType;
    }
}
