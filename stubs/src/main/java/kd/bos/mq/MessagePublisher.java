package kd.bos.mq;

/**
 * Stand-in for the host platform's message publisher of one queue.
 */
public interface MessagePublisher extends AutoCloseable {

    /** Delivers the message now. */
    void publish(Object message);

    /**
     * Delivers the message when the current database transaction commits (not at all if it
     * rolls back); without a transaction, now.
     */
    void publishInDbTranscation(String dbRoute, Object message);

    @Override
    void close();
}
