package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the host platform's message queue, in process. Which consumer class gets a
 * queue's messages is read from every "mq-consumers.properties" on the class path, lines
 * "queueName = consumerClass" (the region, e.g. "tmc", is not part of the name). Publishing
 * hands the message to a new instance of the bound consumer in the publishing thread, with a
 * fresh message id; what the consumer does with the acker is recorded per message id
 * (ACK, DENY, DISCARD; DENY and the exception when it throws). A queue without a consumer keeps its messages undelivered.
 */
public class MQFactory {

    public static final String RESOURCE = "mq-consumers.properties";

    private static final Log LOG = LogFactory.getLog(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();

    private volatile Properties bindings;
    private final Map<String, String> ackStates = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> undelivered = new ConcurrentHashMap<>();
    private final Map<String, String> lastMessageIds = new ConcurrentHashMap<>();
    private final Map<String, RuntimeException> failures = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new Publisher(queue);
    }

    /** The acknowledgement state of a delivered message, or null. */
    public String getAckState(String messageId) {
        return ackStates.get(messageId);
    }

    /** The id of the last message handed to the queue's consumer, or null. */
    public String getLastMessageId(String queue) {
        return lastMessageIds.get(queue);
    }

    /** The exception the consumer threw on the message, or null. */
    public RuntimeException getFailure(String messageId) {
        return failures.get(messageId);
    }

    /** Messages published to a queue with no bound consumer. */
    public List<Object> getUndelivered(String queue) {
        return undelivered.getOrDefault(queue, new CopyOnWriteArrayList<>());
    }

    private Properties bindings() {
        if (bindings == null) {
            synchronized (this) {
                if (bindings == null) {
                    Properties p = new Properties();
                    try {
                        Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(RESOURCE);
                        while (urls.hasMoreElements()) {
                            try (InputStream in = urls.nextElement().openStream()) {
                                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                            }
                        }
                    } catch (IOException e) {
                        throw new IllegalStateException("cannot read " + RESOURCE, e);
                    }
                    bindings = p;
                }
            }
        }
        return bindings;
    }

    void deliver(String queue, Object message) {
        String consumerClass = bindings().getProperty(queue);
        if (consumerClass == null || consumerClass.trim().isEmpty()) {
            LOG.warn("no consumer bound to queue " + queue + "; message kept undelivered");
            undelivered.computeIfAbsent(queue, k -> new CopyOnWriteArrayList<>()).add(message);
            return;
        }
        String messageId = UUID.randomUUID().toString();
        lastMessageIds.put(queue, messageId);
        MessageConsumer consumer;
        try {
            consumer = (MessageConsumer) Class.forName(consumerClass.trim(), true,
                    Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create consumer " + consumerClass + " of queue " + queue, e);
        }
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String id) {
                ackStates.put(id, "ACK");
            }

            @Override
            public void deny(String id) {
                ackStates.put(id, "DENY");
            }

            @Override
            public void discard(String id) {
                ackStates.put(id, "DISCARD");
            }
        };
        try {
            consumer.onMessage(message, messageId, false, acker);
        } catch (RuntimeException e) {
            ackStates.put(messageId, "DENY");
            failures.put(messageId, e);
            LOG.error("consumer " + consumerClass + " of queue " + queue + " failed on message " + messageId, e);
        }
    }

    private final class Publisher implements MessagePublisher {

        private final String queue;

        Publisher(String queue) {
            this.queue = queue;
        }

        @Override
        public void publish(Object message) {
            deliver(queue, message);
        }

        @Override
        public void publishInDbTranscation(String dbRoute, Object message) {
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onCommitted() {
                    deliver(queue, message);
                }
            });
        }

        @Override
        public void close() {
            // the in-process publisher holds no connection
        }
    }
}
