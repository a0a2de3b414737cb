/*
 * Carries everything needed to send one message: recipient user ids, the document key and form id,
 * tag, message component type, title, content, template scene, entity name, and an optional
 * callback that can change the assembled MessageInfo. An instance is filled either through the
 * ten-argument constructor and setters or through builder(), whose chained setters collect values
 * until build() passes them all to that constructor. Values the caller never sets stay null. The
 * recipient set and the callback are stored by reference, so later changes to the caller's set are
 * visible through getUserIds().
 */
package kd.tmc.fpm.business.domain.model.message;

import java.util.Set;
import java.util.function.Consumer;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageParam {

    /**
     * 接收人用户id
     */
    private Set<Long> userIds;

    /**
     * 单据内码
     */
    private Long pkId;

    /**
     * 表单标识
     */
    private String formId;

    /**
     * 业务类型
     */
    private String tag;

    /**
     * 消息组件类型
     */
    private String type;

    /**
     * 标题
     */
    private String title;

    /**
     * 消息内容
     */
    private String content;

    /**
     * 自定义修改组装消息内容
     */
    private Consumer<MessageInfo> warpMessage;

    /**
     * 模板场景
     */
    private String tplScene;

    /**
     * 实体名称
     */
    private String entityName;

    public MessageParam() {
    }

    /**
     * The parameter order differs from the field order: warpMessage comes last although it is
     * declared before tplScene. build() depends on this exact order, and because most parameters
     * are Strings, swapping two of them would still compile but put the values in the wrong
     * fields.
     */
    public MessageParam(Set<Long> userIds, Long pkId, String formId, String tag, String type, String title,
            String content, String tplScene, String entityName, Consumer<MessageInfo> warpMessage) {
        this.userIds = userIds;
        this.pkId = pkId;
        this.formId = formId;
        this.tag = tag;
        this.type = type;
        this.title = title;
        this.content = content;
        this.tplScene = tplScene;
        this.entityName = entityName;
        this.warpMessage = warpMessage;
    }

    public Set<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(Set<Long> userIds) {
        this.userIds = userIds;
    }

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * There is no setter for type, so it can only be set through the ten-argument constructor or
     * the builder. The no-argument constructor leaves it null.
     */
    public String getType() {
        return type;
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

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * Returns null unless a callback was supplied through the constructor, setter or builder.
     */
    public Consumer<MessageInfo> getWarpMessage() {
        return warpMessage;
    }

    public void setWarpMessage(Consumer<MessageInfo> warpMessage) {
        this.warpMessage = warpMessage;
    }

    public String getTplScene() {
        return tplScene;
    }

    public void setTplScene(String tplScene) {
        this.tplScene = tplScene;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Each call returns a new, empty builder, so separate message definitions never share state.
     */
    public static MessageParamBuilder builder() {
        return new MessageParamBuilder();
    }

    /**
     * Mirrors every field of MessageParam. Each setter overwrites the previous value and returns
     * the same builder for chaining.
     */
    public static class MessageParamBuilder {

        private Set<Long> userIds;

        private Long pkId;

        private String formId;

        private String tag;

        private String type;

        private String title;

        private String content;

        private String tplScene;

        private String entityName;

        private Consumer<MessageInfo> warpMessage;

        public MessageParamBuilder() {
        }

        /**
         * The set is kept by reference, not copied. Every MessageParam built afterwards shares it.
         */
        public MessageParamBuilder userIds(Set<Long> userIds){
            this.userIds = userIds;
            return this;
        }

        public MessageParamBuilder pkId(Long pkId){
            this.pkId = pkId;
            return this;
        }

        public MessageParamBuilder formId(String formId){
            this.formId = formId;
            return this;
        }

        public MessageParamBuilder tag(String tag){
            this.tag = tag;
            return this;
        }

        public MessageParamBuilder type(String type){
            this.type = type;
            return this;
        }

        public MessageParamBuilder title(String title){
            this.title = title;
            return this;
        }

        public MessageParamBuilder content(String content){
            this.content = content;
            return this;
        }

        /**
         * The consumer is only stored here. It is handed to the built MessageParam as is.
         */
        public MessageParamBuilder warpMessage(Consumer<MessageInfo> warpMessage){
            this.warpMessage = warpMessage;
            return this;
        }

        public MessageParamBuilder tplScene(String tplScene){
            this.tplScene = tplScene;
            return this;
        }

        public MessageParamBuilder entityName(String entityName){
            this.entityName = entityName;
            return this;
        }

        /**
         * Can be called more than once. Each call creates a new MessageParam, but all of them
         * share the same userIds set and callback objects held by the builder.
         */
        public MessageParam build(){
            return new MessageParam(userIds, pkId, formId, tag, type, title, content, tplScene, entityName, warpMessage);
        }
    }
}
