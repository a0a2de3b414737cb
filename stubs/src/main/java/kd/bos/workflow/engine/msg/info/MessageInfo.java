package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the host platform's message to users: receivers, kind, title, content, link,
 * template scene, sender and the business data it is about.
 */
public class MessageInfo {

    private Long id;
    private String tag;
    private String title;
    private String content;
    private List<Long> userIds = new ArrayList<>();
    private String type;
    private String contentUrl;
    private String tplScene;
    private String entityNumber;
    private String notifyType;
    private Long senderId;
    private LocaleString messageSenderName;
    private Long bizDataId;
    private Long nestBillId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getTplScene() {
        return tplScene;
    }

    public void setTplScene(String tplScene) {
        this.tplScene = tplScene;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public LocaleString getMessageSenderName() {
        return messageSenderName;
    }

    public void setMessageSenderName(LocaleString messageSenderName) {
        this.messageSenderName = messageSenderName;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public Long getNestBillId() {
        return nestBillId;
    }

    public void setNestBillId(Long nestBillId) {
        this.nestBillId = nestBillId;
    }

    @Override
    public String toString() {
        return "MessageInfo{id=" + id + ", type=" + type + ", title=" + title + ", content=" + content
                + ", userIds=" + userIds + ", contentUrl=" + contentUrl + "}";
    }
}
