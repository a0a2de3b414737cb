package kd.bos.mq;

/**
 * Stand-in for the host platform's message acknowledgement: a consumer tells that a message is
 * done (ack), to be delivered again (deny) or dropped (discard).
 */
public interface MessageAcker {

    void ack(String messageId);

    void deny(String messageId);

    void discard(String messageId);
}
