package kd.bos.mq;

/**
 * Stand-in for the host platform's message consumer: gets each message of the queue it is
 * bound to.
 */
public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
