/*
 * Builds message-center messages from a MessageParam and sends them singly or in batch.
 * sendMessage fills a plain message with a link to the given form and record. The template path
 * goes through getMessageInfo, which adds the template scene, entity, channels and sender.
 * batchSendMessageByTemplate tries one batch call and falls back to single sends. Both builders
 * let the param's wrap consumer adjust the message before sending.
 */
package kd.tmc.fpm.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.message.MessageParam;

/**
 * 消息发送工具类
 */
public class MessageHelper {
    private static final Log logger = LogFactory.getLog(MessageHelper.class);
    /**
     * 发送消息
     *
     * @param param 消息参数
     */
    public static long sendMessage(MessageParam param) {
        MessageInfo message = new MessageInfo();
        message.setTag(param.getTag());
        message.setTitle(param.getTitle());
        message.setContent(param.getContent());
        message.setUserIds(new ArrayList<>(param.getUserIds()));
        message.setType("message");
        message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=" + param.getFormId() + "&pkId=" + param.getPkId());

        // The wrap consumer runs after every field is set, so it can override any of them,
        // including the link.
        Consumer<MessageInfo> warpMessage = param.getWarpMessage();
        if (Objects.nonNull(warpMessage)) {
            warpMessage.accept(message);
        }
        return MessageCenterServiceHelper.sendMessage(message);
    }

    public static long sendMessageByTemplate(MessageParam param) {
        MessageInfo message = getMessageInfo(param);
        return MessageCenterServiceHelper.sendMessage(message);
    }

    private static MessageInfo getMessageInfo(MessageParam param) {
        String type = param.getType();
        // An empty type falls back to 'message', which also decides the notify channels below.
        if (EmptyUtil.isEmpty(type)) {
            type = "message";
        }

        MessageInfo message = new MessageInfo();
        message.setTitle(param.getTitle());
        message.setUserIds(new ArrayList<>(param.getUserIds()));
        message.setType(type);
        message.setTplScene(param.getTplScene());
        message.setEntityNumber(param.getEntityName());
        message.setNotifyType(MessageCenterServiceHelper.getChannelsOfMsgType(type));
        message.setTag(param.getTag());
        message.setSenderId(RequestContext.get().getCurrUserId());
        message.setMessageSenderName(new LocaleString(ResManager.loadKDString("系统发送", "MessageHelper_0", "tmc-fpm-business", new Object[0])));
        // New global ids are generated on every call, so two messages built from the same param
        // still get distinct business ids.
        message.setBizDataId(DB.genGlobalLongId());
        message.setNestBillId(DB.genGlobalLongId());
        Consumer<MessageInfo> warpMessage = param.getWarpMessage();
        if (Objects.nonNull(warpMessage)) {
            warpMessage.accept(message);
        }
        // The link is set after the wrap consumer and only when both form id and record id are
        // present, so in that case it replaces any link the consumer set.
        if (Objects.nonNull(param.getFormId()) && Objects.nonNull(param.getPkId())) {
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=" + param.getFormId() + "&pkId=" + param.getPkId());
        }

        return message;
    }

    public static void batchSendMessageByTemplate(List<MessageParam> paramList) {
        if(EmptyUtil.isEmpty(paramList)){
            return;
        }
        try {
            List<MessageInfo> collect = paramList.stream().map(MessageHelper::getMessageInfo).collect(Collectors.toList());
            MessageCenterServiceHelper.batchSendMessages(collect);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            // On any failure of the batch call, the error is logged and each param is resent
            // through sendMessage, which builds the plain message without template scene, entity
            // or channels.
            paramList.forEach(MessageHelper::sendMessage);
        }
    }


}
