package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Stand-in for the host platform's message center, in memory: a sent message gets an id and is
 * kept in the center's list (and logged). The notify channels of a message type are the message
 * center itself, plus those named by the system property "fpm.msg.channels.&lt;type&gt;"
 * (comma separated).
 */
public class MessageCenterServiceHelper {

    private static final Log LOG = LogFactory.getLog(MessageCenterServiceHelper.class);
    private static final AtomicLong IDS = new AtomicLong();
    private static final List<MessageInfo> SENT = new CopyOnWriteArrayList<>();

    private MessageCenterServiceHelper() {
    }

    public static long sendMessage(MessageInfo message) {
        long id = IDS.incrementAndGet();
        message.setId(id);
        SENT.add(message);
        LOG.info("message sent: " + message);
        return id;
    }

    public static void batchSendMessages(List<MessageInfo> messages) {
        for (MessageInfo m : messages) {
            sendMessage(m);
        }
    }

    public static String getChannelsOfMsgType(String type) {
        String extra = System.getProperty("fpm.msg.channels." + type);
        return extra == null || extra.trim().isEmpty() ? "msgcenter" : "msgcenter," + extra.trim();
    }

    /** The messages sent so far. */
    public static List<MessageInfo> getSentMessages() {
        return new ArrayList<>(SENT);
    }
}
