/*
 * Lets the dispatcher pick a handler by the record's business type.
 */
package kd.tmc.fpm.business.mq;

import kd.bos.mq.MessageConsumer;

/**
 * 按业务类型匹配的消息消费者
 */
public interface IMessageConsumer extends MessageConsumer {

    boolean canApply(String type);
}
