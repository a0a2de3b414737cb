package kd.bos.context;

import java.util.UUID;

/**
 * Stand-in for the host platform's request context: who runs the request (user, organization,
 * tenant, account) and its trace id. The starter sets the context with {@link #set}; threads
 * started through the stand-in's thread pools inherit it. Without a set context a context is
 * made from the system properties fpm.tenant, fpm.account, fpm.user.id, fpm.user.name and
 * fpm.org.id.
 */
public class RequestContext {

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private static volatile RequestContext global;

    private String tenantId;
    private String accountId;
    private long currUserId;
    private String userName;
    private long orgId;
    private String traceId;

    public RequestContext() {
        this.traceId = UUID.randomUUID().toString().replace("-", "");
    }

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx != null) {
            return ctx;
        }
        RequestContext shared = global;
        if (shared == null) {
            synchronized (RequestContext.class) {
                if (global == null) {
                    RequestContext made = new RequestContext();
                    made.setTenantId(System.getProperty("fpm.tenant", "tenant"));
                    made.setAccountId(System.getProperty("fpm.account", "account"));
                    made.setCurrUserId(Long.getLong("fpm.user.id", 0L));
                    made.setUserName(System.getProperty("fpm.user.name", "user"));
                    made.setOrgId(Long.getLong("fpm.org.id", 0L));
                    global = made;
                }
                shared = global;
            }
        }
        return shared;
    }

    /** Sets the context of this thread (and of the threads it starts from now on) and the default. */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
        global = ctx;
    }

    /** Sets the context of this thread only. */
    public static void setCurrent(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.tenantId = tenantId;
        c.accountId = accountId;
        c.currUserId = currUserId;
        c.userName = userName;
        c.orgId = orgId;
        c.traceId = traceId;
        return c;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /** The current user's id as text. */
    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
