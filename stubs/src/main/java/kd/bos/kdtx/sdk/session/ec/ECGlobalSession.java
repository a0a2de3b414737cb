package kd.bos.kdtx.sdk.session.ec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the host platform's eventual-consistency global session, run in process. begin
 * starts a session in the thread; register adds a service call to it. When the thread's current
 * database transaction commits (at once when there is none), the session's calls run in order in
 * the same thread, each creating the service class and calling execute(param, context); a
 * rollback drops them. While a session waits or runs, its business ids are locked (see
 * TxCheckUtil). Service names are found in every "kdtx-services.properties" on the class path,
 * lines "appId.serviceName = class"; a call to an unknown service is logged and recorded as
 * failed, with its param as JSON. Results are kept by session id (xid).
 */
public final class ECGlobalSession {

    public static final String RESOURCE = "kdtx-services.properties";

    private static final Log LOG = LogFactory.getLog(ECGlobalSession.class);
    private static final ThreadLocal<Session> CURRENT = new ThreadLocal<>();
    private static final Set<String> LOCKED = ConcurrentHashMap.newKeySet();
    private static final Map<String, List<String>> RESULTS = new ConcurrentHashMap<>();
    private static volatile Properties services;

    private ECGlobalSession() {
    }

    private static final class Session {
        final String xid = UUID.randomUUID().toString().replace("-", "");
        final String scenesCode;
        final String dbRoute;
        boolean async;
        String businessType;
        final List<String> businessIds = new ArrayList<>();
        final List<Object[]> calls = new ArrayList<>();
        boolean scheduled;

        Session(String scenesCode, String dbRoute) {
            this.scenesCode = scenesCode;
            this.dbRoute = dbRoute;
        }
    }

    public static void begin(String scenesCode, DBRoute dbRoute, boolean newSession) {
        Session current = CURRENT.get();
        if (current != null && !current.scheduled && !newSession) {
            return;
        }
        CURRENT.set(new Session(scenesCode, String.valueOf(dbRoute)));
    }

    public static void setAsync(boolean async) {
        session().async = async;
    }

    public static void setBusinessType(String businessType) {
        session().businessType = businessType;
    }

    public static void setBusinessInfo(List<String> businessIds) {
        Session s = session();
        s.businessIds.addAll(businessIds);
        LOCKED.addAll(businessIds);
    }

    public static void register(String cloudId, String appId, String serviceName, Object param) {
        Session s = session();
        s.calls.add(new Object[]{appId, serviceName, param});
        if (!s.scheduled) {
            s.scheduled = true;
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onCommitted() {
                    run(s);
                }

                @Override
                public void onRollbacked() {
                    LOCKED.removeAll(s.businessIds);
                    RESULTS.put(s.xid, Collections.singletonList("rolled back"));
                }
            });
        }
    }

    /** Whether the business id is held by a waiting or running session. */
    public static boolean isLockedId(String businessId) {
        return LOCKED.contains(businessId);
    }

    /** The outcome of each call of a session, by session id. */
    public static Map<String, List<String>> getResults() {
        return new HashMap<>(RESULTS);
    }

    private static Session session() {
        Session s = CURRENT.get();
        if (s == null) {
            throw new IllegalStateException("no eventual-consistency session begun");
        }
        return s;
    }

    private static void run(Session s) {
        if (CURRENT.get() == s) {
            CURRENT.remove();
        }
        List<String> outcomes = new ArrayList<>();
        try {
            for (Object[] call : s.calls) {
                String appId = (String) call[0];
                String serviceName = (String) call[1];
                String className = services().getProperty(appId + "." + serviceName);
                if (className == null) {
                    LOG.warn("no eventual-consistency service " + appId + "." + serviceName + " in " + RESOURCE);
                    outcomes.add(serviceName + ": unknown service " + com.alibaba.fastjson.JSON.toJSONString(call[2]));
                    continue;
                }
                try {
                    EventualConsistencyService service = (EventualConsistencyService) Class.forName(className.trim(), true,
                            Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
                    Map<String, Object> context = new HashMap<>();
                    context.put("xid", s.xid);
                    context.put("scenesCode", s.scenesCode);
                    context.put("dbRoute", s.dbRoute);
                    context.put("async", s.async);
                    context.put("businessType", s.businessType);
                    context.put("businessInfo", new ArrayList<>(s.businessIds));
                    context.put("requestContext", RequestContext.get());
                    DtxResponse response = service.execute(call[2], context);
                    outcomes.add(serviceName + ": " + (response == null || response.isSuccess() ? "success" : "failed " + response.getMessage()));
                } catch (Exception e) {
                    LOG.error("eventual-consistency service " + serviceName + " failed", e);
                    outcomes.add(serviceName + ": failed " + e.getMessage());
                }
            }
        } finally {
            LOCKED.removeAll(s.businessIds);
            RESULTS.put(s.xid, outcomes);
        }
    }

    private static Properties services() {
        if (services == null) {
            synchronized (ECGlobalSession.class) {
                if (services == null) {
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
                    services = p;
                }
            }
        }
        return services;
    }
}
